/*
 * A timeline entry whose PDF path comes from its "FileHash" text property.
 */
package com.alsator.p865.valueObjects;

public class ContainerPDF extends ContainerTimelineBase
{
    // Constants

    public static final String PropertyFilePathPDF = "FileHash";

    // Accessors

    public String getFilePathPDF()
    {
        return readProperty(PropertyFilePathPDF);
    }
}
