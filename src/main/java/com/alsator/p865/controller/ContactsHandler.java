/*
 * Keeps the signed-in user's contact list in step between a local database and the server, and
 * adds contact commands to user, message and dashboard containers. Local actions only write rows
 * to the ContactsRequests table with isSent false. synchronize turns any unsent rows into one
 * RequestContact, or, when none are left, queues a RequestContacts that fetches the full list.
 * Finished requests come back through the completed-requests collection, where sent rows are
 * marked, the Contacts table is rebuilt and dashboards are refreshed. A change to the user's
 * authentication and an app resume both start a new pass.
 */
package com.alsator.p865.controller;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestContact;
import com.alsator.p865.valueObjects.RequestContacts;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactsHandler extends UserBaseHandler
{
    /**
     * Subscribes to the user's property changes and to the completed-requests collection; dispose
     * removes both subscriptions, so the two must stay paired.
     */
    public ContactsHandler()
    {
        _model.getUser().addPropertyChangeListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    @Override
    public void dispose()
    {
        _model.getUser().removePropertyChangeListener(this);
        _model.getCompletedRequests().removeListener(this);

        super.dispose();
    }

    /**
     * Queues at most one request per call: a RequestContact carrying every unsent row, or a
     * RequestContacts when nothing is unsent. It does nothing while the user is unauthenticated or
     * while a RequestContacts is already in the request queue, so calls from resume, login and
     * responses don't stack several list fetches.
     */
    private void synchronize()
    {
        if (!_model.getUser().getIsAuthenticated())
            return;

        for (Object request : _model.getRequests())
        {
            // Only a queued RequestContacts ends the method here; other queued request types are
            // ignored by this check.
            if (request instanceof RequestContacts)
                return;
        }

        // Pending local rows are sent before any list fetch, so the fetch only happens once no
        // isSent=0 rows remain. For example, two unsent rows give one RequestContact with two
        // entries and no RequestContacts.
        if (_database.rowCount("ContactsRequests", "isSent=0") > 0)
        {
            List<RequestContact.RequestContactContact> contacts = new ArrayList<RequestContact.RequestContactContact>();

            for (ContentValues values : _database.select("ContactsRequests", "isSent=0"))
            {
                RequestContact.RequestContactContact contact = new RequestContact.RequestContactContact();

                contacts.add(contact);

                // createdOn is copied along with userId because the two together identify the row
                // that is marked sent when the response comes back.
                contact.setCreatedOn(values.getAsInteger("createdOn"));
                contact.setUserId(values.getAsInteger("userId"));
            }

            RequestContact request = new RequestContact();

            request.setContacts(contacts);

            _model.getRequests().add(request);
        }
        else
        {
            _model.getRequests().add(new RequestContacts());
        }
    }

    /**
     * Rebuilds the contact list on every visible dashboard from the Contacts table; if no
     * dashboard is visible, nothing is read.
     */
    private void updateDashboard()
    {
        List<ContainerDashboard> containers = getVisibleContainersOfClass(ContainerDashboard.class);

        if (containers != null && containers.size() != 0)
        {
            List<ContainerBase> contacts = new ArrayList<ContainerBase>();

            // For an unconfirmed current user the list stays empty, and setContacts below still
            // runs with that empty list.
            if (_model.getUser().getIsConfirmed())
            {
                List<ContentValues> rows = _database.select("Contacts");

                if (rows != null)
                {
                    for (ContentValues row : rows)
                    {
                        ContainerUser container = new ContainerUser();

                        container.setUserId(row.getAsInteger("userId"));

                        // Fills the container with the user's stored details, which the confirmed
                        // check below needs; contacts whose user is not confirmed are left out.
                        userBaseHandlerLoadUser(container);

                        if (!container.getIsConfirmed())
                            continue;

                        initializeContainerAll(container);

                        contacts.add(container);
                    }
                }
            }

            // Every dashboard receives the same list instance.
            for (ContainerDashboard container : containers)
            {
                container.setContacts(contacts);
            }
        }
    }

    @Override
    protected void loadContainer(ContainerBase container)
    {
        super.loadContainer(container);

        // The add-contact command is attached only when this user container is at the top of the
        // opened-containers stack; user containers lower in the stack get none.
        if (container instanceof ContainerUser && _model.getOpenedContainers().peek() == container)
        {
            ContainerUser _container = (ContainerUser)container;

            _container.setCommandContact(new RelayCommand(_container, this));
        }
        else if (container instanceof ContainerMessage)
        {
            ContainerMessage _container = (ContainerMessage)container;

            _container.setCommandContactConfirm(new RelayCommand(_container, this));
            _container.setCommandContactVCard(new RelayCommand(_container, this));
        }
        else if (container instanceof ContainerDashboard)
        {
            // Loading a dashboard fills it right away from the local Contacts table, without
            // waiting for a sync.
            updateDashboard();
        }
    }

    @Override
    protected void unloadContainer(ContainerBase container)
    {
        super.unloadContainer(container);

        if (container instanceof ContainerUser)
        {
            ContainerUser _container = (ContainerUser)container;

            commandDispose(_container.getCommandContact());
        }
        else if (container instanceof ContainerMessage)
        {
            ContainerMessage _container = (ContainerMessage)container;

            commandDispose(_container.getCommandContactConfirm());
            commandDispose(_container.getCommandContactVCard());
        }
    }

    @Override
    public void applicationDidResume()
    {
        super.applicationDidResume();

        // Each resume either sends pending rows or refetches the list.
        synchronize();
    }

    /**
     * The add-contact command is allowed only when the target is not the current user, both users
     * are confirmed, and the target appears in neither Contacts nor ContactsRequests, sent or not.
     * Commands this handler does not own fall through to the base class.
     */
    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter)
    {
        if (command.getObject() instanceof ContainerUser)
        {
            ContainerUser container = (ContainerUser)command.getObject();

            if (command == container.getCommandContact())
            {
                if (container.getUserId() == _model.getUser().getUserId())
                    return false;

                if (!_model.getUser().getIsConfirmed())
                    return false;

                if (!container.getIsConfirmed())
                    return false;

                // Checked against local tables only, so a pending request already blocks a second
                // one for the same user.
                if (_database.rowCount("Contacts", "userId=" + String.valueOf(container.getUserId())) > 0)
                    return false;

                if (_database.rowCount("ContactsRequests", "userId=" + String.valueOf(container.getUserId())) > 0)
                    return false;

                return true;
            }
        }
        else if (command.getObject() instanceof ContainerMessage)
        {
            ContainerMessage container = (ContainerMessage)command.getObject();

            if (command == container.getCommandContactConfirm())
            {
                if (container.getMessage() == null || container.getMessage().getData() == null)
                    return false;

                // Key "4" holds the id of the user to confirm as contact
                Integer userId = null;
                Object value = container.getMessage().getData().get("4");

                // Numbers in message data may be Double, so the id is truncated to int; for
                // example, 42.0 becomes 42. Any other type, or a missing key, leaves userId null
                // and disables the command.
                if (value instanceof Double)
                    userId = ((Double)value).intValue();
                else if (value instanceof Integer)
                    userId = ((Integer)value);

                if (userId == null)
                    return false;

                // The same duplicate rules as add-contact apply: no confirm when the user is
                // already a contact or when a request row for them exists.
                if (_database.rowCount("Contacts", "userId=" + userId.toString()) > 0)
                    return false;

                if (_database.rowCount("ContactsRequests", "userId=" + userId.toString()) > 0)
                    return false;

                return true;
            }
            else if (command == container.getCommandContactVCard())
            {
                if (container.getMessage() == null || container.getMessage().getData() == null)
                    return false;

                // Key "5" holds the vCard URL
                String vCard = null;
                Object value = container.getMessage().getData().get("5");

                // A value under the key that is not a String counts as absent.
                if (value instanceof String)
                    vCard = ((String)value);

                if (vCard == null)
                    return false;

                return true;
            }
        }

        return super.relayCommandCanExecute(command, parameter);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter)
    {
        // The base handling runs first, then the contact-specific action.
        super.relayCommandExecute(command, parameter);

        if (command.getObject() instanceof ContainerUser)
        {
            ContainerUser container = (ContainerUser)command.getObject();

            if (command == container.getCommandContact())
            {
                ContentValues contact = new ContentValues();

                contact.put("userId", container.getUserId());
                // Seconds since the epoch: milliseconds divided by 1000 and cast to int. For
                // example, 1,700,000,123,456 ms is stored as 1,700,000,123.
                contact.put("createdOn", (int)(new Date().getTime() / 1000));
                // Stored as unsent; synchronize below picks the row up, and it is marked sent only
                // after the server answers with status 0.
                contact.put("isSent", false);

                _database.save("ContactsRequests", contact);

                // The confirmation dialog shows at once and does not wait for the server request.
                new AlertDialog.Builder(getContext()).setTitle(R.string.UserContactRequestedDialogTitle).setMessage(R.string.UserContactRequestedDialogText).setPositiveButton(R.string.DialogDismiss, null).show();

                synchronize();
            }
        }
        else if (command.getObject() instanceof ContainerMessage)
        {
            ContainerMessage container = (ContainerMessage)command.getObject();

            if (command == container.getCommandContactConfirm())
            {
                Integer userId = null;
                // Parses the id the same way as relayCommandCanExecute.
                Object value = container.getMessage().getData().get("4");

                if (value instanceof Double)
                    userId = ((Double)value).intValue();
                else if (value instanceof Integer)
                    userId = ((Integer)value);

                ContentValues request = new ContentValues();

                request.put("userId", userId);
                request.put("createdOn", (int)(new Date().getTime() / 1000));
                request.put("isSent", false);

                // A confirmation is stored as an outgoing ContactsRequests row, the same as a sent
                // request, and goes out on the next synchronize.
                _database.save("ContactsRequests", request);

                synchronize();
            }
            else if (command == container.getCommandContactVCard())
            {
                String vCardUrl = (String)container.getMessage().getData().get("5");

                if (vCardUrl == null)
                    return;

                Uri uri = Uri.parse(vCardUrl);
                // ACTION_VIEW with the parsed URL lets the system pick an app that can open it,
                // started from the shared activity.
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(uri);

                MainActivity.getSharedActivity().startActivity(intent);
            }
        }
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
    {
        super.observableCollectionDidAddObject(collection, object);

        // Only finished network requests are handled here; additions to any other collection are
        // ignored.
        if (collection != _model.getCompletedRequests())
            return;

        if (object instanceof RequestContact)
        {
            RequestContact request = (RequestContact)object;

            // A status code of 0 counts as success. Any other code, or no response, leaves the
            // rows unsent, so a later synchronize sends them again.
            if (request.getResponse() != null && request.getResponse().getStatusCode() != null && request.getResponse().getStatusCode() == 0)
            {
                for (RequestContact.RequestContactContact contact : request.getContacts())
                {
                    // Marks every row for that user, not only the one that was sent; for example,
                    // two rows for user 7 both become sent.
                    List<ContentValues> _requests = _database.select("ContactsRequests", "userId=" + contact.getUserId().toString());

                    if (_requests != null)
                    {
                        for (ContentValues _request : _requests)
                        {
                            _request.put("isSent", true);

                            // The where clause matches both userId and createdOn, because a user
                            // may have several rows that differ only in createdOn.
                            _database.save("ContactsRequests", _request, "userId=" + _request.getAsInteger("userId").toString() + " AND createdOn=" + _request.getAsInteger("createdOn").toString());
                        }
                    }
                }
            }
        }

        if (object instanceof RequestContacts)
        {
            // Removed from the completed collection before the status is checked, so failed
            // fetches are dropped too.
            collection.remove(object);

            RequestContacts request = (RequestContacts)object;

            if (request.getResponse() != null && request.getResponse().getStatusCode() != null && request.getResponse().getStatusCode() == 0)
            {
                if ((request.getResponse() instanceof RequestContacts.ResponseContacts) == false)
                    return;

                RequestContacts.ResponseContacts response = (RequestContacts.ResponseContacts)request.getResponse();

                // The Contacts table is cleared and refilled from the server list; a null list
                // leaves it empty.
                _database.remove("Contacts");

                if (response.getContacts() != null)
                {
                    // The ids arrive as Double, as every number the converter decodes.
                    for (Number _contact : (List<Number>) (List<?>) response.getContacts())
                    {
                        ContentValues contact = new ContentValues();

                        contact.put("userId", _contact.intValue());

                        _database.save("Contacts", contact);

                        // Once a user is a contact, every request row for that user is deleted,
                        // whether sent or not.
                        _database.remove("ContactsRequests", "userId=" + _contact.intValue());
                    }
                }

                updateDashboard();

                // Rows written while the fetch was queued are still unsent, because synchronize
                // skipped them then, so another pass sends them.
                if (_database.rowCount("ContactsRequests", "isSent=0") > 0)
                    synchronize();
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if (_model == null)
            return;

        if (event.getSource() == _model.getUser())
        {
            // Any change to isAuthenticated triggers a pass; synchronize itself returns early when
            // the user is no longer authenticated.
            if (event.getPropertyName().equals("isAuthenticated"))
                synchronize();
        }
    }
}
