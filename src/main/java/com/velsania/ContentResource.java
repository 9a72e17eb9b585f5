/*
 * Holds the file details of a DropZone property, such as media type, hash, extension, size, length
 * and pixel size, on top of the fields it inherits from ContentProperty. In this document the
 * handler fills hash and extension from the lowercased file name in the value, and fills the
 * numbers from optional attributes, which stay 0 when absent. Cloning copies the base fields first
 * and then these.
 */
package com.velsania;

public class ContentResource extends ContentProperty
{
    private int _resourceId;
    private String _mediaType;
    private String _fileName;
    /**
     * Set by the handler to the part of the value before its last '.', and _extension to the part
     * after it.
     */
    private String _hash;
    private String _extension;
    private int _size;
    private int _length;
    private int _pixelWidth;
    private int _pixelHeight;

    public ContentResource()
    {
        super();
    }

    public int getResourceId()
    {
        return _resourceId;
    }

    public void setResourceId(int _resourceId)
    {
        this._resourceId = _resourceId;
    }

    public String getMediaType()
    {
        return _mediaType;
    }

    public void setMediaType(String _mediaType)
    {
        this._mediaType = _mediaType;
    }

    public String getFileName()
    {
        return _fileName;
    }

    public void setFileName(String _fileName)
    {
        this._fileName = _fileName;
    }

    public String getHash()
    {
        return _hash;
    }

    public void setHash(String _hash)
    {
        this._hash = _hash;
    }

    public String getExtension()
    {
        return _extension;
    }

    public void setExtension(String _extension)
    {
        this._extension = _extension;
    }

    public int getSize()
    {
        return _size;
    }

    public void setSize(int _size)
    {
        this._size = _size;
    }

    public int getLength()
    {
        return _length;
    }

    public void setLength(int _length)
    {
        this._length = _length;
    }

    public int getPixelWidth()
    {
        return _pixelWidth;
    }

    public void setPixelWidth(int _pixelWidth)
    {
        this._pixelWidth = _pixelWidth;
    }

    public int getPixelHeight()
    {
        return _pixelHeight;
    }

    public void setPixelHeight(int _pixelHeight)
    {
        this._pixelHeight = _pixelHeight;
    }


    @Override
    public ContentProperty clone()
    {
        // The cast holds because the base clone builds its copy with getClass().newInstance(),
        // which makes it a ContentResource. Its metadata map is the same instance as the source's
        // map, not a copy.
        ContentResource resource =(ContentResource)super.clone();

        resource.setResourceId(getResourceId());
        resource.setMediaType(getMediaType());
        resource.setFileName(getFileName());
        resource.setHash(getHash());
        resource.setExtension(getExtension());
        resource.setSize(getSize());
        resource.setLength(getLength());
        resource.setPixelWidth(getPixelWidth());
        resource.setPixelHeight(getPixelHeight());

        return resource;
    }

}
