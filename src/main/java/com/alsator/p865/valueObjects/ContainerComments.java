/*
 * Message container subtype for comments, adding no members of its own.
 */
package com.alsator.p865.valueObjects;

public class ContainerComments extends ContainerMessages
{
}
