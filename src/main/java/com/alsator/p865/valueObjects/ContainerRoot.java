/*
 * Adds nothing to ContainerBase; only its type sets it apart.
 */
package com.alsator.p865.valueObjects;

public class ContainerRoot extends ContainerBase
{
}
