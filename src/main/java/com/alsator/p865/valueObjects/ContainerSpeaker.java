/*
 * A user plus a list of sessions and the "UserId" text property. The list is stored as given, with
 * no notification.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;

public class ContainerSpeaker extends ContainerUser
{
    // Constants

    public static final String PropertyUserId = "UserId";

    // Private

    private ArrayList<ContainerSession> _sessions;

    // Accessors

    public ArrayList<ContainerSession> getSessions()
    {
        return _sessions;
    }

    public void setSessions(ArrayList<ContainerSession> sessions)
    {
        _sessions = sessions;
    }

    public String getUserIdentifierString()
    {
        return readProperty(PropertyUserId);
    }
}
