/*
 * Timeline container for an image, reading its preview hash, full image hash and text from content
 * properties.
 */
package com.alsator.p865.valueObjects;

public class ContainerImage extends ContainerTimelineBase
{

    public static final String FilePathPreviewImage = "PreviewFileHash";
    public static final String FilePathImage = "FileHash";

    /**
     * Uses the same key text as ContainerBase.PropertyFilePathPreviewImage.
     */
    @Override
    public String getFilePathPreviewImage() {
        return readProperty(FilePathPreviewImage);
    }

    public String getFilePathImage() {
        return readProperty(FilePathImage);
    }

    public String getText() {
        return readProperty("Text");
    }

}
