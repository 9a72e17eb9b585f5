/*
 * Holds the content of a timeline entry. Title, subtitle and text are kept in the inherited
 * property store, read with readProperty and written with setProperty under the key constants
 * below. The date-show string and the icon and image file-hash values come from the same store but
 * have only getters here. The numeric date-show flag and the two loaded ContentResource objects
 * are plain fields, and their setters notify nothing.
 */
package com.alsator.p865.valueObjects;

import com.velsania.ContentResource;

public class ContainerTimelineBase extends ContainerBase {
	public static final String PropertyTimelineTitle = "TimeLineTitle";
	public static final String PropertyTimelineSubtitle = "TimelineSubtitle";
	public static final String PropertyTimelineText = "TimelineText";
	public static final String PropertyTimelineDateShow = "TimelineDateShow";
	public static final String PropertyTimelineFilePathIcon = "TimelineIconFileHash";
	public static final String PropertyTimelineFilePathImage = "TimelineImageFileHash";

	/**
	 * Kept apart from the TimelineDateShow property: setting this int does not change what
	 * getTimelineDateShowString returns, and the reverse also holds.
	 */
	private int _timelineDateShow;

	/**
	 * GETTER / SETTER
	 */
	public String getTimelineTitle() {
		return readProperty(ContainerTimelineBase.PropertyTimelineTitle);
	}

	public void setTimelineTitle(String value) {
		setProperty(ContainerTimelineBase.PropertyTimelineTitle, value);
	}

	public String getTimelineSubtitle() {
		return readProperty(ContainerTimelineBase.PropertyTimelineSubtitle);
	}

	public void setTimelineSubtitle(String value) {
		setProperty(ContainerTimelineBase.PropertyTimelineSubtitle, value);
	}

	public int getTimelineDateShow() {
		return _timelineDateShow;
	}

	public void setTimelineDateShow(int value) {
		_timelineDateShow = value;
	}

	public String getTimelineText() {
		return readProperty(ContainerTimelineBase.PropertyTimelineText);
	}

	public void setTimelineText(String _timelineText) {
		setProperty(ContainerTimelineBase.PropertyTimelineText, _timelineText);
	}

	/* DataFields */
	private ContentResource _timelineResourceIcon;


	/**
	 * Reads the stored property string, which is independent of the int field returned by
	 * getTimelineDateShow.
	 */
	public String getTimelineDateShowString() {
		return readProperty(PropertyTimelineDateShow);
	}
	/**
	 * Returns only the stored file-hash string; it does not touch the ContentResource held for the
	 * icon.
	 */
	public String getTimelineFilePathIcon() {
		return readProperty(PropertyTimelineFilePathIcon);
	}
	public String getTimelineFilePathImage() {
		return readProperty(PropertyTimelineFilePathImage);
	}

	/**
	 * Returns whatever setTimelineResourceIcon last stored. ContainerUser overrides this getter to
	 * return its photo instead.
	 */
	public ContentResource getTimelineResourceIcon() {
		return _timelineResourceIcon;
	}

	public void setTimelineResourceIcon(ContentResource _timelineResourceIcon) {
		this._timelineResourceIcon = _timelineResourceIcon;
	}

	/* ImageResource */
	private ContentResource _timelineResourceImage;

	public ContentResource getTimelineResourceImage() {
		return _timelineResourceImage;
	}

	public void setTimelineResourceImage(ContentResource _timelineResourceImage) {
		this._timelineResourceImage = _timelineResourceImage;
	}

	/* CTOR */
	public ContainerTimelineBase() {

	}
}
