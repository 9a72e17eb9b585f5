/*
 * A timeline entry whose text lives in the "Text" property, read and written through the base
 * property store.
 */
package com.alsator.p865.valueObjects;

public class ContainerText extends ContainerTimelineBase
{
    // Constants

    public static final String PropertyText = "Text";

    // Accessors

    public String getText()
    {
        return readProperty(PropertyText);
    }

    public void setText(String text)
    {
        setProperty(PropertyText, text);
    }
}
