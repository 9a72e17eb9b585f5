package com.velsania;

import java.util.Map;

/**
 * Holds both a template definition (title, type, defaults, metadata) and a data value. The
 * definition setters are package-private; name and value can be set from anywhere.
 */
public class ContentProperty
{
    public enum ContentPropertyTypes
    {
        /**
         * getPropertyTypeFromString never returns Unknown; an unrecognised string gives null
         * instead.
         */
        Unknown,
        String,
        DropZone,
        Boolean,
        Integer,
        Color,
        Text,
        Target,
        Information,
        SingleSelection,
        Password
    }

    private int _propertyId;
    private String _name;
    private String _title;
    private String _description;
    private ContentPropertyTypes _type;
    private String _defaultValue;
    private String _target;
    private String _value;
    private Map<String,String> _metadata;


    /**
     * @return the propertyId
     */
    public int getPropertyId()
    {
        return _propertyId;
    }

    /**
     * @param _propertyId the _propertyId to set
     */
    void setPropertyId(int _propertyId)
    {
        this._propertyId = _propertyId;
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
    public void setName(String _name)
    {
        this._name = _name;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * @param _title the _title to set
     */
    void setTitle(String _title)
    {
        this._title = _title;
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
     * @return the type
     */
    public ContentPropertyTypes getType()
    {
        return _type;
    }

    /**
     * @param _type the _type to set
     */
    void setType(ContentPropertyTypes _type)
    {
        this._type = _type;
    }

    /**
     * @return the defaultValue
     */
    public String getDefaultValue()
    {
        return _defaultValue;
    }

    /**
     * @param _defaultValue the _defaultValue to set
     */
    void setDefaultValue(String _defaultValue)
    {
        this._defaultValue = _defaultValue;
    }

    /**
     * @return the target
     */
    public String getTarget()
    {
        return _target;
    }

    /**
     * @param _target the _target to set
     */
    void setTarget(String _target)
    {
        this._target = _target;
    }

    /**
     * @return the value
     */
    public String getValue()
    {
        return _value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value)
    {
        this._value = value;
    }

    /**
     * @return the metadata
     */
    public Map<String,String> getMetadata()
    {
        return _metadata;
    }

    /**
     * @param metadata the metadata to set
     */
    void setMetadata(Map<String,String> metadata)
    {
        this._metadata = metadata;
    }

    /**
     * Instantiates the runtime class so that a ContentResource stays a resource. Returns null if
     * there is no accessible no-argument constructor.
     */
    @Override
    public ContentProperty clone()
    {
        ContentProperty property;
        try
        {
            property = this.getClass().newInstance();
        }
        catch (Exception e)
        {
            return null;
        }

        property.setPropertyId(getPropertyId());
        property.setName(getName());
        property.setTitle(getTitle());
        property.setDescription(getDescription());
        property.setType(getType());
        property.setDefaultValue(getDefaultValue());
        property.setTarget(getTarget());
        property.setValue(getValue());
        // The same map instance is handed over, so the copy and the original share their metadata.
        property.setMetadata(getMetadata());

        return property;
    }

}
