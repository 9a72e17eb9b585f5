/*
 * Website entry. The path and the personalization flag live in the property store, while the
 * open-externally choice is a plain field that is not stored there.
 */
package com.alsator.p865.valueObjects;

public class ContainerWebsite extends ContainerTimelineBase {
	private boolean _openExternal;
	public static final String PropertyPath = "Path";
	public static final String PropertyIsPersonalized = "IsPersonalized";

	/**
	 * GETTER / SETTER
	 */
	public boolean getOpenExternal() {
		return _openExternal;
	}

	public void setOpenExternal(boolean value) {
		_openExternal = value;
	}

	public String getPath() {
		return this.readProperty(PropertyPath);
	}

	public void setPath(String value) {
		this.setProperty(PropertyPath, value);
	}

	public boolean getIsPersonalized() {
		// The flag is stored as "1" or "0"; a missing property or any other string reads as false.
		return "1".equals(readProperty(PropertyIsPersonalized));
	}

	public void setIsPersonalized(boolean value) {
		setProperty(PropertyIsPersonalized, value ? "1" : "0");
	}
}
