/*
 * A link tile that keeps the raw "IsPopular", "ValidFrom" and "ValidTo" text next to parsed
 * fields. The parsed values are set separately, so the text and field forms can differ until other
 * code converts one into the other.
 */
package com.alsator.p865.valueObjects;

import com.velsania.ContentResource;

import java.util.Date;

public class ContainerRecommendationsTile extends ContainerLink
{
    // Private

    private boolean _isPopular;
    private Date _validFrom;
    private Date _validTo;

    // Accessors

    public String getIsPopularString()
    {
        return readProperty("IsPopular");
    }

    public boolean isPopular()
    {
        return _isPopular;
    }

    public void setPopular(boolean popular)
    {
        _isPopular = popular;
    }

    public String getText()
    {
        return readProperty("Text");
    }

    public String getValidFromString()
    {
        return readProperty("ValidFrom");
    }

    public Date getValidFrom()
    {
        return _validFrom;
    }

    public void setValidFrom(Date validFrom)
    {
        _validFrom = validFrom;
    }

    public String getValidToString()
    {
        return readProperty("ValidTo");
    }

    public Date getValidTo()
    {
        return _validTo;
    }

    public void setValidTo(Date validTo)
    {
        _validTo = validTo;
    }

    public ContentResource getResource()
    {
        // Returns the "FileHash" property object cast to ContentResource. A value of another type
        // throws ClassCastException, while null passes through as null.
        return (ContentResource)getPropertyWithName("FileHash");
    }
}
