/*
 * Mutable holder for an image's URL, title and description; each starts null and changes only
 * through its setter.
 */
package com.albeno;

public class LinkedInShareImage
{
    private String _url;

    public String getUrl() {
        return _url;
    }

    /**
     * Stored as given, without any check.
     */
    public void setUrl(String _url) {
        this._url = _url;
    }

    private String _title;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String _title) {
        this._title = _title;
    }

    private String _description;

    public String getDescription() {
        return _description;
    }

    public void setDescription(String _description) {
        this._description = _description;
    }
}
