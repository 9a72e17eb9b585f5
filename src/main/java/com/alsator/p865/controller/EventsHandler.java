/*
 * Keeps a local Events table of agenda additions and removals for sessions, sends unsynced rows to
 * the server and rebuilds dashboards from it. Each row holds an identifier, a container class
 * name, a timestamp and the isInAgenda and isSynced flags, and for any identifier only the row
 * with the highest timestamp counts. Agenda commands write an unsynced row, then synchronize
 * queues one RequestEvent per unsynced row or, with none left, a RequestEvents that fetches the
 * full list. Answers arrive through the completed-requests collection, where rows are saved or
 * replaced and visible dashboards reloaded.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestEvent;
import com.alsator.p865.valueObjects.RequestEvents;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class EventsHandler extends BaseHandler
{
    public EventsHandler()
    {
        // Listens to the user for sign-in changes, to the content container for children changes
        // and to completed requests for server answers; dispose removes the same three listeners.
        _model.getUser().addPropertyChangeListener(this);
        _model.getContainerContent().addPropertyChangeListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    @Override
    public void dispose()
    {
        _model.getUser().removePropertyChangeListener(this);
        _model.getContainerContent().removePropertyChangeListener(this);
        _model.getCompletedRequests().removeListener(this);

        super.dispose();
    }

    // Escapes single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value)
    {
        return (value == null ? null : value.replace("'", "''"));
    }

    /**
     * The where clause picks a row by identifier and timestamp, the pair that marks one event, so
     * saving a server-confirmed event again with isSynced true targets that same pair.
     */
    private void saveEvent(RequestEvent.ResponseEvent event, boolean isSynced)
    {
        ContentValues values = new ContentValues();
        values.put("identifier", event.getIdentifier());
        values.put("clName", event.getClassName());
        values.put("timestamp", event.getTimestamp());
        values.put("isInAgenda", event.getIsInAgenda());
        values.put("isSynced", isSynced);
        _database.save("Events", values, "identifier='" + escapeSql(event.getIdentifier()) + "' AND timestamp=" + event.getTimestamp());
    }

    private void synchronize()
    {
        // Nothing is sent while signed out; the isAuthenticated listener calls this again after
        // sign-in.
        if (!_model.getUser().getIsAuthenticated())
        {
            return;
        }

        // Any queued event request, single or list, means a round is still running, so a second
        // round is not started.
        for (Object request : _model.getRequests())
        {
            if ((request instanceof RequestEvents) ||
                    (request instanceof RequestEvent))
            {
                return;
            }
        }

        // Unsynced rows are sent first, one RequestEvent each; only when the table has none does
        // it queue a RequestEvents that fetches the full list.
        ArrayList<ContentValues> result = _database.select("Events", "isSynced=0");
        if (result.size() > 0)
        {
            for (ContentValues event : result)
            {
                RequestEvent request = new RequestEvent();
                // ResponseEvent is an inner class, so it is created through the request instance;
                // the row's fields are copied into it and carried as the request's event.
                RequestEvent.ResponseEvent response = request.new ResponseEvent();
                response.setIdentifier(event.getAsString("identifier"));
                response.setClassName(event.getAsString("clName"));
                response.setTimestamp(event.getAsInteger("timestamp"));
                response.setIsInAgenda(event.getAsBoolean("isInAgenda"));

                request.setEvent(response);

                _model.getRequests().add(request);
            }
        }
        else
        {
            _model.getRequests().add(new RequestEvents());
        }
    }

    private void loadDashboard(ContainerDashboard dashboard)
    {
        // Builds the dashboard's session list from the newest row of each identifier that is still
        // in the agenda, sorted by session start.
        ArrayList<ContentValues> events = _database.select("Events");

        // Sort, oldest first
        Collections.sort(events, new Comparator<ContentValues>()
        {
            @Override
            public int compare(ContentValues lhs, ContentValues rhs)
            {
                return lhs.getAsInteger("timestamp").compareTo(rhs.getAsInteger("timestamp"));
            }
        });

        ArrayList<ContainerBase> sessions = new ArrayList<ContainerBase>();
        for (int i = 0; i < events.size(); i++)
        {
            ContentValues event = events.get(i);

            // Only the newest event of an identifier counts, skip older ones
            boolean hasNewerEvents = false;
            // An event is kept only when no later row in the sorted list has its identifier; for
            // rows A at 5 added and A at 9 removed, only A at 9 survives this scan.
            for (int j = i + 1; j < events.size(); j++)
            {
                if (events.get(j).getAsString("identifier").equals(event.getAsString("identifier")))
                {
                    hasNewerEvents = true;
                    break;
                }
            }
            if (hasNewerEvents)
            {
                continue;
            }

            // A newest row with isInAgenda false means the session was taken out of the agenda, so
            // it yields no session; A at 9 above ends here.
            if (!event.getAsBoolean("isInAgenda"))
            {
                continue;
            }

            String className = event.getAsString("clName");
            ContainerBase session = null;
            try
            {
                // The fully qualified name is the package prefix of ContainerBase plus the stored
                // simple name, so clName ContainerSession resolves to the class of that name in
                // the same package; an unknown name or a null from creation skips the row.
                Class<?> clazz = Class.forName(ContainerBase.class.getName().replace(ContainerBase.class.getSimpleName(), "") + className);
                session = createContainerWithClass(clazz);
                if (session == null)
                {
                    continue;
                }
            }
            catch (Exception error)
            {
                continue;
            }

            sessions.add(session);

            // The identifier is set before the container is initialized and loaded, which then run
            // with it in place.
            session.setIdentifier(event.getAsString("identifier"));
            EventsHandler.initializeContainerAll(session);
            EventsHandler.loadContainerAll(session);
        }

        // Remove sessions that does not yet have startsOn
        for (int i = 0; i < sessions.size(); i++)
        {
            if (((ContainerSession)sessions.get(i)).getStartsOn() == null)
            {
                sessions.remove(i);
                i--;
            }
        }

        // Sort, oldest first
        Collections.sort(sessions, new Comparator<ContainerBase>()
        {
            @Override
            public int compare(ContainerBase lhs, ContainerBase rhs)
            {
                return ((ContainerSession)lhs).getStartsOn().compareTo(((ContainerSession)rhs).getStartsOn());
            }
        });

        // Each call replaces the dashboard's whole list, so a reload after an agenda change or a
        // sync leaves no stale sessions.
        dashboard.setSessions(sessions);
    }

    private void unloadDashboard(ContainerDashboard dashboard)
    {
        dashboard.setSessions(null);
    }

    private void loadSession(ContainerSession session)
    {
        // The commands are created once per session; a later load keeps the existing pair, and the
        // null check on the add command stands for both since they are set together.
        if (session.getCommandAgendaAdd() == null)
        {
            session.setCommandAgendaAdd(new RelayCommand(session, this));
            session.setCommandAgendaRemove(new RelayCommand(session, this));
        }
    }

    private void unloadSession(ContainerSession session)
    {
    }

    @Override
    protected void loadContainer(ContainerBase container)
    {
        super.loadContainer(container);

        if (container instanceof ContainerDashboard)
        {
            loadDashboard((ContainerDashboard)container);
        }
        else if (container instanceof ContainerSession)
        {
            loadSession((ContainerSession)container);
        }
    }

    @Override
    protected void unloadContainer(ContainerBase container)
    {
        super.unloadContainer(container);

        if (container instanceof ContainerDashboard)
        {
            unloadDashboard((ContainerDashboard)container);
        }
        else if (container instanceof ContainerSession)
        {
            unloadSession((ContainerSession)container);
        }
    }

    @Override
    public void applicationDidResume()
    {
        super.applicationDidResume();

        // Resuming the app starts a sync round.
        synchronize();
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter)
    {
        boolean result = super.relayCommandCanExecute(command, parameter);
        // Only commands on a session get the agenda rules; any other command keeps the base
        // result.
        if (!(command.getObject() instanceof ContainerSession))
        {
            return result;
        }

        ContainerSession session = (ContainerSession)command.getObject();
        if (!session.getIsAgendaEnabled())
        {
            return false;
        }

        // The session's own rows decide; with none, only adding is allowed.
        ArrayList<ContentValues> events = _database.select("Events", "identifier='" + escapeSql(session.getIdentifier()) + "'");
        if (events.size() == 0)
        {
            return (command == session.getCommandAgendaAdd());
        }

        // Sort, oldest first
        Collections.sort(events, new Comparator<ContentValues>()
        {
            @Override
            public int compare(ContentValues lhs, ContentValues rhs)
            {
                return lhs.getAsInteger("timestamp").compareTo(rhs.getAsInteger("timestamp"));
            }
        });

        // A command is enabled when the newest row's isInAgenda differs from what it would set:
        // newest true enables remove (true equals true) and disables add (true against false);
        // newest false does the reverse.
        return (events.get(events.size() - 1).getAsBoolean("isInAgenda") == (command != session.getCommandAgendaAdd()));
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter)
    {
        super.relayCommandCanExecute(command, parameter);

        if (command.getObject() instanceof ContainerSession)
        {
            ContainerSession session = (ContainerSession)command.getObject();
            if (command == session.getCommandAgendaAdd() ||
                    command == session.getCommandAgendaRemove())
            {
                // Signed-out users are sent to the user selection command instead, and no row is
                // written.
                if (!_model.getUser().getIsAuthenticated())
                {
                    _model.getUser().getCommandSelect().execute(_model.getUser());

                    return;
                }

                RequestEvent request = new RequestEvent();
                RequestEvent.ResponseEvent response = request.new ResponseEvent();
                response.setIdentifier(session.getIdentifier());
                response.setClassName(session.getClass().getSimpleName());
                // Seconds since the epoch, cut to int, lie far above the 1, 2, 3 stamps given to
                // server rows, so a local change sorts as the newest for its identifier.
                response.setTimestamp((int)(new Date().getTime() / 1000));
                response.setIsInAgenda((command == session.getCommandAgendaAdd()));
                // Saved as unsynced first so the change stays in the table until the server
                // confirms it.
                saveEvent(response, false);

                // The new row changes which of the two commands can run.
                command.trigerCanExecuteChanged();

                synchronize();

                // Update dashboard
                for (ContainerDashboard dashboard : getVisibleContainersOfClass(ContainerDashboard.class))
                {
                    loadDashboard(dashboard);
                }
            }
        }
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
    {
        super.observableCollectionDidAddObject(collection, object);

        if (collection == _model.getCompletedRequests())
        {
            if (object instanceof RequestEvents)
            {
                // The request is taken out of the completed collection once it is handled here.
                collection.remove(object);

                RequestEvents request = (RequestEvents)object;
                if (request.getResponse() instanceof RequestEvents.ResponseEvents)
                {
                    RequestEvents.ResponseEvents response = (RequestEvents.ResponseEvents)request.getResponse();

                    // Inside one transaction every synced row is replaced by the server list,
                    // while unsynced local rows stay.
                    _database.beginTransaction();

                    _database.remove("Events", "isSynced=1");

                    int timestamp = 0;
                    if (response.getEvents() != null)
                    {
                        for (RequestEvent.ResponseEvent event : response.getEvents())
                        {
                            // Server events get timestamps 1, 2, 3 in list order, so a later entry
                            // wins for the same identifier and local unsynced rows, stamped with
                            // epoch seconds, stay newer.
                            event.setTimestamp(++timestamp);
                            saveEvent(event, true);
                        }
                    }

                    _database.endTransaction();

                    // Update dashboard
                    for (ContainerDashboard dashboard : getVisibleContainersOfClass(ContainerDashboard.class))
                    {
                        loadDashboard(dashboard);
                    }
                }
            }
            else if (object instanceof RequestEvent)
            {
                collection.remove(object);

                RequestEvent request = (RequestEvent)object;
                if (request.getResponse() != null)
                {
                    // Status code 0 marks the event as accepted: its row is saved again with
                    // isSynced true and synchronize runs again. Any other status leaves the row
                    // unsynced for a later round.
                    if (request.getResponse().getStatusCode().intValue() == 0)
                    {
                        saveEvent(request.getEvent(), true);
                        synchronize();
                    }
                }
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        // Events that arrive without a model are ignored.
        if (_model == null)
        {
            return;
        }

        if (event.getSource() == _model.getUser())
        {
            if (event.getPropertyName().equals("isAuthenticated"))
            {
                synchronize();
            }
        }
        else if (event.getSource() instanceof ContainerContent)
        {
            if (event.getPropertyName().equals("children"))
            {
                // A change in the content's children reloads the dashboard only when it is the top
                // opened container.
                if (_model.getOpenedContainers().peek() instanceof ContainerDashboard)
                {
                    loadDashboard((ContainerDashboard)_model.getOpenedContainers().peek());
                }
            }
        }
    }
}
