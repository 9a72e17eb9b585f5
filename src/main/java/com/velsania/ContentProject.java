package com.velsania;

/**
 * Container made for the "Project" type. setName is package-private, so only the content package
 * can set the name.
 */
public class ContentProject extends ContentContainer
{
    private String _name;
    private String _interfaceURL;
    private int _projectId;


    /**
     * @return the _name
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
     * @return the projectId
     */
    public int getProjectId()
    {
        return _projectId;
    }

    /**
     * @param _projectId the _projectId to set
     */
    public void setProjectId(int _projectId)
    {
        this._projectId = _projectId;
    }

    /**
     * @return the interfaceURL
     */
    public String getInterfaceURL()
    {
        return _interfaceURL;
    }

    /**
     * @param _interfaceUrl the interfaceUrl to set
     */
    public void setInterfaceURL(String _interfaceUrl)
    {
        this._interfaceURL = _interfaceUrl;
    }
}
