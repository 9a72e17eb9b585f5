/*
 * A scan container whose server URL comes from its "Path" text property.
 */
package com.alsator.p865.valueObjects;

public class ContainerSellerScan extends ContainerScan
{
    // Public

    public String getUrlServer()
    {
        return readProperty("Path");
    }
}
