/*
 * Folder container for a wizard step, adding nothing to ContainerFolder.
 */
package com.alsator.p865.valueObjects;

public class ContainerWizardProjects extends ContainerFolder {
}
