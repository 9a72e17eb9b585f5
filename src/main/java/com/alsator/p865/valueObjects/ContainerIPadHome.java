/*
 * Folder container subtype with no added members of its own.
 */
package com.alsator.p865.valueObjects;

public class ContainerIPadHome extends ContainerFolder
{
}
