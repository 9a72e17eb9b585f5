/*
 * Describes one project: its id, name, date range, two colour strings, location, and flags for
 * gamification and QR code. It also holds the File locations of its directory, package and three
 * XML files. Most fields are plain; only the timestamp reports changes through notify. The list of
 * missing resources is an observable collection created in the constructor and handed out by
 * reference, so callers fill it in place.
 */
package com.alsator.p865.valueObjects;

import java.io.File;
import java.util.Date;

public class ContainerProject extends ContainerBase
{
    // Constants

    public static final String PropertyTimestamp = "timestamp";

    // Private

    private Integer _projectId;
    private String _name;
    private Date _startsOn;
    private Date _endsOn;
    /**
     * Colours are kept as text exactly as given; no parsing happens here.
     */
    private String _color1;
    private String _color2;
    private String _location;
    private boolean _supportsGamification;
    private boolean _supportsQRCode;

    /**
     * Local file locations filled in by other code; this class neither creates nor checks them.
     */
    private File _directoryProject;
    private File _filePathPackage;
    private File _filePathProjectXML;
    private File _filePathDataXML;
    private File _filePathSystemXML;

    /**
     * Boxed, so the timestamp starts as null until first set.
     */
    private Integer _timestamp;
    /**
     * Created once and never replaced, since there is no setter. Anyone holding the returned
     * collection always sees the same instance.
     */
    private ObservableCollection<Object> _missingResources;

    // Public

    public ContainerProject()
    {
        // Built here so that getMissingResources never returns null.
        _missingResources = new ObservableCollection<>();
    }

    // Accessors

    public Integer getProjectId()
    {
        return _projectId;
    }

    public void setProjectId(Integer projectId)
    {
        _projectId = projectId;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public Date getStartsOn()
    {
        return _startsOn;
    }

    public void setStartsOn(Date startsOn)
    {
        _startsOn = startsOn;
    }

    public Date getEndsOn()
    {
        return _endsOn;
    }

    public void setEndsOn(Date endsOn)
    {
        _endsOn = endsOn;
    }

    public String getColor1()
    {
        return _color1;
    }

    public void setColor1(String color1)
    {
        _color1 = color1;
    }

    public String getColor2()
    {
        return _color2;
    }

    public void setColor2(String color2)
    {
        _color2 = color2;
    }

    public String getLocation()
    {
        return _location;
    }

    public void setLocation(String location)
    {
        _location = location;
    }

    public boolean getSupportsGamification()
    {
        return _supportsGamification;
    }

    public void setSupportsGamification(boolean supportsGamification)
    {
        _supportsGamification = supportsGamification;
    }

    public boolean getSupportsQRCode()
    {
        return _supportsQRCode;
    }

    public void setSupportsQRCode(boolean supportsQRCode)
    {
        _supportsQRCode = supportsQRCode;
    }

    public File getDirectoryProject()
    {
        return _directoryProject;
    }

    public void setDirectoryProject(File directoryProject)
    {
        _directoryProject = directoryProject;
    }

    public File getFilePathPackage()
    {
        return _filePathPackage;
    }

    public void setFilePathPackage(File filePathPackage)
    {
        _filePathPackage = filePathPackage;
    }

    public File getFilePathProjectXML()
    {
        return _filePathProjectXML;
    }

    public void setFilePathProjectXML(File filePathProjectXML)
    {
        _filePathProjectXML = filePathProjectXML;
    }

    public File getFilePathDataXML()
    {
        return _filePathDataXML;
    }

    public void setFilePathDataXML(File filePathDataXML)
    {
        _filePathDataXML = filePathDataXML;
    }

    public File getFilePathSystemXML()
    {
        return _filePathSystemXML;
    }

    public void setFilePathSystemXML(File filePathSystemXML)
    {
        _filePathSystemXML = filePathSystemXML;
    }

    public ObservableCollection<Object> getMissingResources()
    {
        return _missingResources;
    }

    public Integer getTimestamp()
    {
        return _timestamp;
    }

    public void setTimestamp(Integer timestamp)
    {
        // Going from null to a value, or from a value to null, counts as a change and notifies
        // under PropertyTimestamp.
        if (timestamp != _timestamp)
        {
            _timestamp = timestamp;

            notify(PropertyTimestamp);
        }
    }
}
