package com.velsania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Node of the content tree. Changes to the title, the children list and the simple properties are
 * reported through notify. Direct edits to the lists returned by the getters are not reported.
 */
public class ContentContainer extends ContentObservable
{
    public static final String PropertyTitle = "title";
    public static final String ChildrenProperty = "children";

    private int _containerId;
    private double _version;
    /**
     * readProperty checks this map before _properties, so a simple value hides a list property
     * that has the same name.
     */
    private Map<String,String> _simpleProperties = new HashMap<>();
    private String _identifier;
    private String _title;
    private ContentType _contentType;
    private ContentContainer _parent;
    private ArrayList<ContentContainer> _children = new ArrayList<>();
    private ArrayList<ContentProperty> _properties = new ArrayList<>();
    private boolean _isHidden;



    /**
     * @param name the name of the property to get
     * @return the property if found, null otherwise
     */
    public ContentProperty getPropertyWithName(String name)
    {
        // search in properties
        if (_properties != null)
        {
            for (ContentProperty cProp : _properties)
            {
                // The match is exact and case-sensitive, and the first entry in list order wins.
                if (cProp.getName().equals(name))
                    return cProp;
            }
        }

        return null;
    }



    /**
     * @param value the value of the property to get
     * @return the property if found, null otherwise
     */
    public ContentProperty getPropertyWithValue(String value)
    {
        // first search in simple properties
        for (String key : _simpleProperties.keySet())
        {
            // HashMap iteration order is unspecified, so if several simple properties hold the
            // same value, which key is used is not fixed.
            if (_simpleProperties.get(key).equals(value) && getPropertyWithName(key) != null)
                return getPropertyWithName(key);
        }

        // now search in properties
        if (_properties != null)
        {
            for (ContentProperty cProp : _properties)
            {
                if (cProp.getValue().equals(value))
                    return cProp;
            }
        }

        return null;
    }



    /**
     * @param name the name of the property
     * @return the value if found, null otherwise
     */
    public String readProperty(String name)
    {
        // first search in simple properties
        if (_simpleProperties.containsKey(name))
            return _simpleProperties.get(name);

        // now search in properties
        for (ContentProperty prop : _properties)
        {
            // Returns the first list entry with this name, even if later entries share it.
            if (prop.getName().equals(name))
                return prop.getValue();
        }

        // nothing found
        return null;
    }


    /**
     * Stores the value as simple property and notifies listeners when it changed.
     *
     * @param name the name of the property
     * @param value the value, null removes the simple property
     */
    public void setProperty(String name, String value)
    {
        // read the current value
        String oldValue = readProperty(name);

        // The old value is read through readProperty, so a value that already lives only in
        // _properties counts as present here.
        if (oldValue == null && value == null) return;
        // Setting an equal value is a no-op and fires no event, so listeners only see real
        // changes.
        if (oldValue != null && oldValue.equals(value)) return;

        // A null value removes only the simple entry; a list property of the same name is left in
        // place.
        if (value == null)
            _simpleProperties.remove(name);
        else
            _simpleProperties.put(name, value);

        // property changed
        notify(name, oldValue, value);
    }


    /**
     * Copies the node and its whole subtree under a new random identifier. Container id, version
     * and hidden flag are not copied and keep their defaults. Returns null if the runtime class
     * cannot be instantiated.
     */
    @Override
    public ContentContainer clone()
    {
        ContentContainer container;
        try
        {
            // Instantiates the runtime class, so a ContentProject stays a ContentProject; this
            // needs an accessible no-argument constructor.
            container = this.getClass().newInstance();
        }
        catch (Exception e)
        {
            return null;
        }

        container.setIdentifier(UUID.randomUUID().toString()); // new identifier
        container.setTitle(getTitle());
        // The content type object is shared with the original, not copied.
        container.setContentType(getContentType());
        // The copy points at the original's parent but is not added to that parent's children.
        container.setParent(getParent());

        // clone properties
        if (getProperties() != null && getProperties().size() > 0)
        {
            // Each property is cloned so that edits to the copy do not reach the original; the
            // metadata maps are still shared.
            ArrayList<ContentProperty> clonedProperties = new ArrayList<>();
            for (ContentProperty prop : getProperties())
            {
                clonedProperties.add(prop.clone());
            }
            container.setProperties(clonedProperties);
        }

        // clone simple properties
        for (String key : _simpleProperties.keySet())
        {
            // Runs after the list properties are in place, so setProperty compares against them
            // and skips simple values equal to a same-named list value. Each call fires an event
            // on the copy.
            container.setProperty(key, _simpleProperties.get(key));
        }

        // clone subcontainers
        if (getChildren() != null)
        {
            for (ContentContainer child : getChildren())
            {
                ContentContainer clonedChild = child.clone();
                // Replaces the parent taken over from the original child, so the copied subtree
                // points at the copy.
                clonedChild.setParent(container);
                container.getChildren().add(clonedChild);
            }
        }

        return container;
    }


    /*********
     * GETTER & SETTER
     *********/

    /**
     * @return the containerId
     */
    public int getContainerId()
    {
        return _containerId;
    }

    /**
     * @param _containerId the containerId to set
     */
    public void setContainerId(int _containerId)
    {
        this._containerId = _containerId;
    }

    /**
     * @return the identifier
     */
    public String getIdentifier()
    {
        return _identifier;
    }

    /**
     * @param _identifier the identifier to set
     */
    public void setIdentifier(String _identifier)
    {
        this._identifier = _identifier;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return _title;
    }

    /**
     * @param _title the title to set
     */
    public void setTitle(String _title)
    {
        // This is a reference comparison, so an equal string held in a different object still
        // fires. The event carries no old or new value.
        if (_title != this._title) {
            this._title = _title;
            notify(PropertyTitle);
        }
    }

    /**
     * @return the contentType
     */
    public ContentType getContentType()
    {
        return _contentType;
    }

    /**
     * @param _contentType the contentType to set
     */
    public void setContentType(ContentType _contentType)
    {
        this._contentType = _contentType;
    }

    /**
     * @return the version
     */
    public double getVersion()
    {
        return _version;
    }

    /**
     * @param _version the version to set
     */
    public void setVersion(double _version)
    {
        this._version = _version;
    }

    /**
     * @return the isHidden
     */
    public boolean getIsHidden()
    {
        return _isHidden;
    }

    /**
     * @param _isHidden the isHidden to set
     */
    public void setIsHidden(Boolean _isHidden)
    {
        // The Boolean is unboxed, so a null argument throws NullPointerException.
        this._isHidden = _isHidden;
    }

    /**
     * @return the parent
     */
    public ContentContainer getParent()
    {
        return _parent;
    }

    /**
     * @param _parent the parent to set
     */
    public void setParent(ContentContainer _parent)
    {
        this._parent = _parent;
    }

    /**
     * @return the children
     */
    public ArrayList<ContentContainer> getChildren()
    {
        // Returns the live list; ContentHandler adds children to it directly, without an event.
        return _children;
    }

    /**
     * @param _children the children to set
     */
    public void setChildren(ArrayList<ContentContainer> _children) {
        // Null is replaced by an empty list, so _children is never null after this.
        if (_children == null)
            _children = new ArrayList<>();

        // Fires only when the list object changes and the two lists are not both empty. For
        // example, an empty list replaced by another empty list sends no event.
        if (_children != this._children && (_children.size() != this._children.size() || _children.size() > 0) )
        {
            ArrayList<ContentContainer> oldChildren = this._children;

            this._children = _children;

            notify(ChildrenProperty, oldChildren, this._children);
        }
    }

    /**
     * @return the properties
     */
    public ArrayList<ContentProperty> getProperties()
    {
        return _properties;
    }

    /**
     * @param _properties the properties to set
     */
    public void setProperties(ArrayList<ContentProperty> _properties)
    {
        // No event is fired, and null is accepted here.
        this._properties = _properties;
    }
}
