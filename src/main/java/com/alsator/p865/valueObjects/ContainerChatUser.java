/*
 * ContainerUser subtype with no added members, distinguishable from other users by type.
 */
package com.alsator.p865.valueObjects;

public class ContainerChatUser extends ContainerUser
{
}
