/*
 * Video entry that adds a video file hash to the timeline fields; both getters here only read the
 * property store.
 */
package com.alsator.p865.valueObjects;

/**
 * Container for Videoplayer
 */
public class ContainerVideo extends ContainerTimelineBase {

    /* data fields */
    public static final String PropertyFilePathVideo = "FileHash";

    /* getter/setter */
    public String getFilePathVideo() {
        return readProperty(ContainerVideo.PropertyFilePathVideo);
    }

	public String getText() {
		// Reads the key "Text", which is separate from the TimelineText key read by
		// getTimelineText.
		return readProperty("Text");
	}
}
