/*
 * A recommendations folder that remembers whether the popular view is selected and the last scroll
 * position. It also reads a "TitlePopular" text property.
 */
package com.alsator.p865.valueObjects;

public class ContainerRecommendations extends ContainerFolder
{
    // Private

    private boolean _isPopularSelected;
    /**
     * A plain int that is 0 until set; nothing here bounds it.
     */
    private int _lastScrollPosition;

    // Accessors

    public String getTitlePopular()
    {
        return readProperty("TitlePopular");
    }

    public boolean isPopularSelected()
    {
        return _isPopularSelected;
    }

    public void setPopularSelected(boolean isPopularSelected)
    {
        _isPopularSelected = isPopularSelected;
    }

    public int getLastScrollPosition()
    {
        return _lastScrollPosition;
    }

    public void setLastScrollPosition(int lastScrollPosition)
    {
        _lastScrollPosition = lastScrollPosition;
    }
}
