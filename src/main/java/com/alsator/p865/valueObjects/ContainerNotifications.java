/*
 * Reuses the message folder, with its draft text, image and submit command, unchanged.
 */
package com.alsator.p865.valueObjects;

public class ContainerNotifications extends ContainerMessages
{
}
