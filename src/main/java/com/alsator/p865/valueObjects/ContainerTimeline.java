/*
 * Adds nothing to ContainerFolder; only its type distinguishes it.
 */
package com.alsator.p865.valueObjects;

public class ContainerTimeline extends ContainerFolder
{
}
