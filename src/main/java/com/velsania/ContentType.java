package com.velsania;

/**
 * Content type description with identity, display texts, icon, nested subtypes and properties.
 * Setters are package-private, so only code in com.velsania fills it in; other callers only read.
 */
public class ContentType {

    // Private Properties
    private int _typeId;
    private String _name;
    private String _title;
    private String _description;
    private String _icon;
    private ContentType[] _subTypes;
    private ContentProperty[] _properties;

    // Public Properties
    public int getTypeId() {
        return _typeId;
    }

    void setTypeId(int typeId) {
        _typeId = typeId;
    }

    public String getName() {
        return _name;
    }

    void setName(String name) {
        _name = name;
    }

    public String getTitle() {
        return _title;
    }

    void setTitle(String title) {
        _title = title;
    }

    public String getDescription() {
        return _description;
    }

    void setDescription(String description) {
        _description = description;
    }

    public String getIcon() {
        return _icon;
    }

    void setIcon(String icon) {
        _icon = icon;
    }

    /**
     * Getters return the stored arrays themselves, so changing an element changes this type.
     */
    public ContentType[] getSubTypes() {
        return _subTypes;
    }

    void setSubTypes(ContentType[] types) {
        _subTypes = types;
    }

    public ContentProperty[] getProperties() {
        return _properties;
    }

    void setProperties(ContentProperty[] propertys) {
        _properties = propertys;
    }
}
