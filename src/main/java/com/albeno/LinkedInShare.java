/*
 * Mutable share description: a visibility code, comment text and an image, each set and read
 * through plain accessors.
 */
package com.albeno;

public class LinkedInShare
{
    /**
     * The only named visibility value; a new instance holds 0 until setVisibility runs.
     */
    public static final int VisibilityAnyone = 1;

    private int _visibility;

    public int getVisibility() {
        return _visibility;
    }

    public void setVisibility(int _visibility) {
        this._visibility = _visibility;
    }

    private String _comment;

    public String getComment() {
        return _comment;
    }

    public void setComment(String _comment) { this._comment = _comment; }

    private LinkedInShareImage _image;

    public LinkedInShareImage getImage() {
        return _image;
    }

    public void setImage(LinkedInShareImage _image) {
        this._image = _image;
    }
}
