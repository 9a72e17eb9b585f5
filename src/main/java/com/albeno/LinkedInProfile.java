/*
 * Stores profile values in one string map keyed by the FIELD_ constants; each getter looks up a
 * single constant and returns null when that key was never put.
 */
package com.albeno;

import java.util.HashMap;

public class LinkedInProfile
{
    /**
     * These keys serve both for filling the map through getFields and for the getter lookups
     * below, so a value is visible only under the exact same key.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_FIRSTNAME = "first-name";
    public static final String FIELD_LASTNAME = "last-name";
    public static final String FIELD_MAIL = "email-address";
    public static final String FIELD_NUMBEROFCONNECTIONS = "nu-connections";
    public static final String FIELD_HEADLINE = "headline";
    public static final String FIELD_PICTUREURL = "picture-url";
    public static final String FIELD_PUBLICPROFILEURL = "public-profile-url";

    /**
     * The only state the getters read; it starts empty.
     */
    private HashMap<String, String> _fields;

    public LinkedInProfile()
    {
        _fields = new HashMap<String, String>();
    }

    /**
     * Returns this same map instance, not a copy, so callers fill or change the profile directly
     * through it.
     */
    public HashMap<String, String> getFields()
    {
        return _fields;
    }

    public String getId()
    {
        return _fields.get(FIELD_ID);
    }

    public String getFirstName()
    {
        return _fields.get(FIELD_FIRSTNAME);
    }

    public String getLastName()
    {
        return _fields.get(FIELD_LASTNAME);
    }

    public String getMail()
    {
        return _fields.get(FIELD_MAIL);
    }

    public String getNumberOfConnections()
    {
        return _fields.get(FIELD_NUMBEROFCONNECTIONS);
    }

    public String getHeadline()
    {
        return _fields.get(FIELD_HEADLINE);
    }

    public String getPictureUrl()
    {
        return _fields.get(FIELD_PICTUREURL);
    }

    public String getPublicProfileUrl()
    {
        return _fields.get(FIELD_PUBLICPROFILEURL);
    }
}
