/*
 * Beacon container that reads the identifier, major, minor and text from content properties. The
 * numeric major and minor are kept in separate fields that the string getters never fill.
 */
package com.alsator.p865.valueObjects;

public class ContainerBeacon extends ContainerBase {

    public String getBeaconIdentifier() {
        return readProperty("UUID");
    }

    public String getMajorString() {
        return readProperty("Major");
    }

    private int _minor;
    public String getMinorString() {
        return readProperty("Minor");
    }

    public int getMinor() {
        return _minor;
    }

    public void setMinor(int value) {
        _minor = value;
    }

    private int _major;
    public int getMajor() {
        return _major;
    }

    public void setMajor(int value) {
        _major = value;
    }

    public String getNotification() {
        return readProperty("Text");
    }

    public boolean isHidingParentUntilRegionIsEntered() {
        // True only when the property text is exactly "1"; a missing or other value gives false.
        return ("1".equals(readProperty("IsHidingParentUntilRegionIsEntered")));
    }

}
