/*
 * Exposes the "PhoneNumber" property, reading and writing it through the base property store.
 */
package com.alsator.p865.valueObjects;

public class ContainerPhone extends ContainerBase
{
    // Accessors

    public String getNumber()
    {
        return readProperty("PhoneNumber");
    }

    public void setNumber(String number)
    {
        setProperty("PhoneNumber", number);
    }
}
