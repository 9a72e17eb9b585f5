/*
 * Holds rating screen data: a rate command, a list of recommendation tiles, and titles, topic and
 * recommendation names read from text properties. The list is stored by reference as given, with
 * no notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.util.List;

public class ContainerRating extends ContainerBase
{
    // Private

    private ICommand _commandRate;
    private List<ContainerRecommendationsTile> _recommendations;

    // Accessors

    public ICommand getCommandRate()
    {
        return _commandRate;
    }

    public void setCommandRate(ICommand commandRate)
    {
        _commandRate = commandRate;
    }

    public String getTitleRating()
    {
        return readProperty("TitleRating");
    }

    public String getTitleRecommencations()
    {
        return readProperty("TitleRecommendations");
    }

    public String getTopic()
    {
        return readProperty("Topic");
    }

    public String getRecommendationsNames()
    {
        return readProperty("RecommendationsNames");
    }

    public List<ContainerRecommendationsTile> getRecommendations()
    {
        return _recommendations;
    }

    public void setRecommendations(List<ContainerRecommendationsTile> recommendations)
    {
        _recommendations = recommendations;
    }
}
