/*
 * Records user actions as rows in a local Actions table and uploads them in batches. Each loaded
 * container gets a RelayCommand bound to it, and executing that command with a RequestAction
 * stores a row through saveAction, which then tries syncActions. A sync waits for five rows unless
 * forced on resume, wraps all rows in a RequestList and queues it in the model's requests. When
 * that list reaches the completed requests, rows answered with status code 0 are deleted and
 * another sync is tried. Changes to the opened-container stack are logged through the user's
 * action command.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestBase;
import com.alsator.p865.valueObjects.RequestList;

import jalredor.FTResponse;

import java.util.ArrayList;
import java.util.Date;

public class ActionHandler extends BaseHandler
{
    /**
     * True while a RequestList built by syncActions is outstanding; further syncs are blocked
     * until that list comes back through observableCollectionDidAddObject.
     */
    private boolean _isSyncing;

    public ActionHandler()
    {
        super();

        // Completed requests are watched to process sync results, and the opened-container stack
        // to log navigation; dispose removes both subscriptions.
        _model.getCompletedRequests().addListener(this);
        _model.getOpenedContainers().addListener(this);
    }

    @Override
    public void dispose()
    {
        _model.getCompletedRequests().removeListener(this);
        _model.getOpenedContainers().removeListener(this);

        super.dispose();
    }

    private void saveAction(RequestAction aAction)
    {
        // Actions are stored only for an authenticated user with a nonzero project id; otherwise
        // they are dropped without notice.
        if(!_model.getUser().getIsAuthenticated())
        {
            return;
        }

        if(_model.getProject().getProjectId() == null || _model.getProject().getProjectId() == 0)
        {
            return;
        }

        ContentValues values = new ContentValues();
        // Missing fields get defaults: a fresh GUID, the current time in whole seconds since the
        // epoch, and action 0 when the code is not positive.
        values.put("identifier", aAction.getIdentifier() != null ? aAction.getIdentifier() : this.createGUID());
        values.put("createdOn", aAction.getCreatedOn() > 0 ? aAction.getCreatedOn() : (int)(new Date().getTime() / 1000));
        values.put("action", aAction.getAction() > 0 ? aAction.getAction() : 0);
        values.put("targetIdentifier", aAction.getTargetIdentifier() != null ? aAction.getTargetIdentifier() : null);
        values.put("data", aAction.getData() != null ? aAction.getData() : null);
        values.put("userId", _model.getUser().getUserId());
        values.put("projectId", _model.getProject().getProjectId());

        _database.save("Actions", values, "identifier='" + values.getAsString("identifier") + "'");

        this.syncActions(false);
    }

    private void syncActions(boolean aForce)
    {
        if(_isSyncing)
        {
            return;
        }

        // Unforced syncs wait for a batch: with 4 rows stored nothing is sent, and with 5 or more
        // every row in the table is sent.
        if(!aForce && _database.rowCount("Actions") < 5)
        {
            return;
        }

        _isSyncing = true;

        ArrayList<ContentValues> rows = _database.select("Actions");

        ArrayList<RequestBase> requests = new ArrayList<RequestBase>();
        for(int i = 0; i < rows.size(); i++)
        {
            ContentValues values = rows.get(i);

            //rows without a project id are dropped instead of synced
            Integer projectId = values.getAsInteger("projectId");
            if(projectId == null || projectId == 0)
            {
                _database.remove("Actions", "identifier='" + values.getAsString("identifier") + "'");
                continue;
            }

            RequestAction action = new RequestAction();
            requests.add(action);

            action.setIdentifier(values.getAsString("identifier"));
            action.setAction(values.getAsInteger("action"));
            action.setTargetIdentifier(values.getAsString("targetIdentifier"));
            action.setData(values.getAsString("data"));
            action.setUserId(values.getAsInteger("userId"));
            action.setProjectId(projectId);
            action.setCreatedOn(values.getAsInteger("createdOn"));
        }

        RequestList aRequest = new RequestList();
        aRequest.setRequests(requests);
        // Registering as listener marks the list as this handler's own; the completion code checks
        // isListener so that other lists are ignored.
        aRequest.addPropertyChangeListener(this);

        // The list is queued in the model's requests, and its result is handled once it is added
        // to the completed requests.
        _model.getRequests().add(aRequest);
    }

    private void logVisibleContainer()
    {
        // Logs the container now on top of the opened stack; an empty stack logs nothing.
        ContainerBase aContainer = _model.getOpenedContainers().peek();
        if(aContainer == null)
        {
            return;
        }

        // For a messages container without its own identifier, its target identifier is used
        // instead, but only by the PDF entry below. The 1001 entry uses the container identifier,
        // or ??? when it is missing, together with the class's simple name.
        String targetIdentifier = aContainer.getIdentifier();
        if(targetIdentifier == null)
        {
            if((aContainer instanceof ContainerMessages))
            {
                targetIdentifier = ((ContainerMessages)aContainer).getTargetIdentifier();
            }
        }

        this.logAction(1001, aContainer.getIdentifier() != null ? aContainer.getIdentifier() : "???", aContainer.getClass().getSimpleName());

        if((aContainer instanceof ContainerPDF))
        {
            this.logAction(1013, targetIdentifier != null ? targetIdentifier : "???", null);
        }
    }

    /**
     * Builds a RequestAction and routes it through the user's action command, so the action is
     * stored only if that command accepts it.
     */
    private void logAction(int anAction, String aTargetIdentifier, String aData)
    {
        RequestAction action = new RequestAction();
        action.setAction(anAction);
        action.setTargetIdentifier(aTargetIdentifier);
        action.setData(aData);

        if(_model.getUser().getCommandAction().canExecute(action))
        {
            _model.getUser().getCommandAction().execute(action);
        }
    }

    @Override
    protected void loadContainer(ContainerBase aContainer)
    {
        super.loadContainer(aContainer);

        // Each container gets its own action command bound to it, created once and kept across
        // later loads, with this handler as its listener.
        if(aContainer.getCommandAction() == null)
        {
            aContainer.setCommandAction(new RelayCommand(aContainer, this));
        }
    }

    @Override
    protected void unloadContainer(ContainerBase aContainer)
    {
        super.unloadContainer(aContainer);
    }

    @Override
    public void applicationDidResume()
    {
        super.applicationDidResume();

        // On resume an entry is logged and the queue is flushed regardless of the five-row
        // threshold.
        this.logAction(1002, null, "applicationDidBecomeActive");

        this.syncActions(true);
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand aRelayCommand, Object aObject)
    {
        boolean result = super.relayCommandCanExecute(aRelayCommand, aObject);
        // Only a container's own action command is judged here. It accepts a RequestAction with a
        // positive action code, so a code of 0 or a parameter of another type is refused.
        if(aRelayCommand == ((ContainerBase) aRelayCommand.getObject()).getCommandAction())
        {
            result = (!(aObject instanceof RequestAction) || ((RequestAction) aObject).getAction() <= 0) ? false : true;
        }
        return result;
    }

    @Override
    public void relayCommandExecute(RelayCommand aRelayCommand, Object aObject)
    {
        if (aRelayCommand == ((ContainerBase) aRelayCommand.getObject()).getCommandAction())
        {
            if (!(aObject instanceof RequestAction))
            {
                return;
            }

            this.saveAction((RequestAction)aObject);
        }
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> aObservableCollection, Object aObject)
    {
        super.observableCollectionDidAddObject(aObservableCollection, aObject);

        if(aObservableCollection == _model.getCompletedRequests() && (aObject instanceof RequestList))
        {
            // Lists not built by this handler's syncActions stay in the completed collection for
            // other listeners.
            if(!((RequestList)aObject).isListener(this))
            {
                return;
            }

            RequestList request = (RequestList)aObject;

            // The list is consumed first: it is removed from the completed requests, unsubscribed,
            // and the sync lock is released. This happens before the results are examined, so a
            // failed response still frees the next sync.
            aObservableCollection.remove(aObject);
            request.removePropertyChangeListener(this);

            _isSyncing = false;

            if((request.getResponse() instanceof RequestList.ResponseList))
            {
                RequestList.ResponseList response = (RequestList.ResponseList)request.getResponse();
                boolean removedAny = false;
                for(int i = 0; i < request.getRequests().size(); i++)
                {
                    RequestAction action = (RequestAction)request.getRequests().get(i);
                    // Responses are paired with requests by index. With 3 requests and 2
                    // responses, the third row stays stored for a later sync.
                    FTResponse actionResponse = response.getResponses().size() <= i ? null : response.getResponses().get(i);
                    if(actionResponse != null && actionResponse.getStatusCode() == 0)
                    {
                        //when there are no error the remove from the database is safe
                        _database.remove("Actions", "identifier='" + action.getIdentifier() + "'");
                        removedAny = true;
                    }
                }

                //there might be more actions which have not been logged
                if(removedAny)
                {
                    // A new sync is tried only after progress; if every row failed, the rows wait
                    // for the next save or resume instead of being sent again here.
                    this.syncActions(false);
                }
            }
        }
    }

    @Override
    public void stackDidPushObject(ObservableStack<ContainerBase> aObservableStack, ContainerBase aObject)
    {
        // Logging runs before the pop, so a pushed PDF container is recorded with both its entries
        // and then taken off the stack at once.
        this.logVisibleContainer();

        if (aObject instanceof ContainerPDF)
        {
            aObservableStack.pop();
        }
    }

    @Override
    public void stackDidPopObject(ObservableStack<ContainerBase> aObservableStack, ContainerBase aObject)
    {
        // Pop, pop-to and clear each log whatever container ends up on top.
        this.logVisibleContainer();
    }

    @Override
    public void stackDidPopToObject(ObservableStack<ContainerBase> aObservableStack, ContainerBase aObject, ArrayList<ContainerBase> aRemovedObjects)
    {
        this.logVisibleContainer();
    }

    @Override
    public void stackDidClear(ObservableStack<ContainerBase> aObservableStack)
    {
        this.logVisibleContainer();
    }
}
