package com.velsania;

/**
 * Type and property definitions read from the template file. ContentHandler sets the arrays only
 * when entries exist, so both stay null for a file without them.
 */
public class ContentTemplate
{
    private int _templateId;
    private String _name;
    private String _description;
    /**
     * Arrays are stored and returned as they are, not copied, so edits through a getter reach the
     * template.
     */
    private ContentProperty[] _properties;
    private ContentType[] _types;


    /**
     * @return the templateId
     */
    public int getTemplateId()
    {
        return _templateId;
    }

    /**
     * @param _templateId the _templateId to set
     */
    void setTemplateId(int _templateId)
    {
        this._templateId = _templateId;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @param _name the _name to set
     */
    void setName(String _name)
    {
        this._name = _name;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * @param _description the _description to set
     */
    void setDescription(String _description)
    {
        this._description = _description;
    }

    /**
     * @return the properties
     */
    public ContentProperty[] getProperties()
    {
        return _properties;
    }

    /**
     * @param _properties the _properties to set
     */
    void setProperties(ContentProperty[] _properties)
    {
        this._properties = _properties;
    }

    /**
     * @return the types
     */
    public ContentType[] getTypes()
    {
        return _types;
    }

    /**
     * @param _types the _types to set
     */
    void setTypes(ContentType[] _types)
    {
        this._types = _types;
    }
}
