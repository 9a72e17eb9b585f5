/*
 * Link container for a chatbot message. Its text is read and written through the Text content
 * property, and its image is taken from the FileHash property as a ContentResource.
 */
package com.alsator.p865.valueObjects;

import com.velsania.ContentResource;

public class ContainerChatbotMessage
        extends ContainerLink
{

    public static final String PropertyText = "Text";

    public String getText()
    {
        return readProperty(PropertyText);
    }

    public void setText(String text)
    {
        setProperty(PropertyText, text);
    }

    public ContentResource getImage() {
        return (ContentResource) getPropertyWithName("FileHash");
    }

}
