/*
 * Wizard step adding no fields or methods to ContainerWizardBase.
 */
package com.alsator.p865.valueObjects;

public class ContainerWizardTerms extends ContainerWizardBase {
}
