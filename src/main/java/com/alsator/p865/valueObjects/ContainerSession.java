/*
 * A session folder with raw "UserId", "StartsOn" and "EndsOn" text properties beside a parsed
 * speaker list and parsed dates, plus commands to add to and remove from the agenda. The parsed
 * values and the raw strings are filled separately. Nothing here keeps them in step or sends
 * notifications.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.util.ArrayList;
import java.util.Date;

public class ContainerSession extends ContainerFolder
{
    // Constants

    public static final String PropertyUserId = "UserId";
    public static final String PropertyStartsOn = "StartsOn";
    public static final String PropertyEndsOn = "EndsOn";

    // Private

    private ICommand _commandAgendaAdd;
    private ICommand _commandAgendaRemove;
    /**
     * Stored as given. ContainerSpeaker keeps a session list in the other direction, so sessions
     * and speakers can refer to each other.
     */
    private ArrayList<ContainerSpeaker> _speakers;
    private Date _startsOn;
    private Date _endsOn;

    // Accessors

    public ICommand getCommandAgendaAdd()
    {
        return _commandAgendaAdd;
    }

    public void setCommandAgendaAdd(ICommand commandAgendaAdd)
    {
        _commandAgendaAdd = commandAgendaAdd;
    }

    public ICommand getCommandAgendaRemove()
    {
        return _commandAgendaRemove;
    }

    public void setCommandAgendaRemove(ICommand commandAgendaRemove)
    {
        _commandAgendaRemove = commandAgendaRemove;
    }

    public ArrayList<ContainerSpeaker> getSpeakers()
    {
        return _speakers;
    }

    public void setSpeakers(ArrayList<ContainerSpeaker> speakers)
    {
        _speakers = speakers;
    }

    public Date getStartsOn()
    {
        return _startsOn;
    }

    public void setStartsOn(Date startsOn)
    {
        _startsOn = startsOn;
    }

    public Date getEndsOn()
    {
        return _endsOn;
    }

    public void setEndsOn(Date endsOn)
    {
        _endsOn = endsOn;
    }

    public String getSpeakerIdentifiersString()
    {
        return readProperty(PropertyUserId);
    }

    public String getStartsOnString()
    {
        return readProperty(PropertyStartsOn);
    }

    public String getEndsOnString()
    {
        return readProperty(PropertyEndsOn);
    }

    public boolean getIsAgendaEnabled()
    {
        // Only the exact text "1" enables the agenda; "true", " 1" or a missing property all give
        // false. Calling equals on the literal avoids a null error.
        return "1".equals(readProperty("IsMyAgendaEnabled"));
    }
}
