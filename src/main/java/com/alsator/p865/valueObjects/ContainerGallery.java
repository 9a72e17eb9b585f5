/*
 * Base container subtype for galleries, adding no members of its own.
 */
package com.alsator.p865.valueObjects;

public class ContainerGallery extends ContainerBase
{
}
