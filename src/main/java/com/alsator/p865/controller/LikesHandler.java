/*
 * Shows and records the current user's likes. Per-user like rows live in a local "LikesUser" table
 * and per-target totals in "LikesGlobal". Each loaded container gets a like command and has its
 * liked flag and count filled from these tables; a dashboard also gets a list of the targets it
 * likes. Executing the like command writes an unsynced toggle row, refreshes the visible
 * containers and starts a sync. A sync queues one RequestLikes fetch and then one RequestLike per
 * unsynced row. Completed requests, watched through the model, update the tables and refresh the
 * view again. Listeners are added in the constructor and must be removed with dispose.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestLike;
import com.alsator.p865.valueObjects.RequestLikes;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class LikesHandler extends BaseHandler {

    //Public constructor
    public LikesHandler() {
        super();

        this._model.getUser().addPropertyChangeListener(this);
        this._model.getCompletedRequests().addListener(this);
    }

    //Releases resources
    public void dispose() {
        this._model.getUser().removePropertyChangeListener(this);
        this._model.getCompletedRequests().removeListener(this);

        super.dispose();
    }

    //MARK: Private functions
    private static String quoteIdentifier(String identifier) {
        // Turns the identifier into a quoted SQL string literal for the where clauses built by
        // hand below; String.valueOf maps a null identifier to the text "null" before escaping.
        return DatabaseUtils.sqlEscapeString(String.valueOf(identifier));
    }

    /**
     * Writes a like reported by the server as a synced row, passing a where clause on the same
     * target and createdOn so save can match the local row with that key. It always returns true,
     * and the RequestLikes handler relies on that to add every returned target to its refresh
     * list.
     */
    private boolean saveLike(RequestLike.ResponseLike responseLike) {
        ContentValues values = new ContentValues();
        values.put("targetIdentifier", responseLike.getTargetIdentifier());
        values.put("createdOn", responseLike.getCreatedOn());
        values.put("isLiked", responseLike.getIsLike());
        values.put("isSynced", true);
        String where = "targetIdentifier=" + quoteIdentifier(responseLike.getTargetIdentifier()) + " AND createdOn=" + responseLike.getCreatedOn();
        this._database.save("LikesUser", values, where);

        return true;
    }

    /**
     * Number of queued like requests not yet seen in the completed collection; it is raised here
     * and lowered once per completed RequestLike or RequestLikes in
     * observableCollectionDidAddObject.
     */
    private int _syncCount;
    /**
     * Starts a sync only for an authenticated user and only when nothing from an earlier sync is
     * still pending. Example: with two unsynced rows it queues one fetch and two updates, so
     * _syncCount becomes 3 and further calls return early until all three complete.
     */
    private void syncLikes() {
        if (!this._model.getUser().getIsAuthenticated()) {
            return;
        }
        if (this._syncCount > 0) {
            return;
        }

        //First add the fetch request for all the likes, then add the updates
        this._syncCount++;
        this._model.getRequests().add(new RequestLikes());
        // Each unsynced row is sent with its own createdOn and liked state, so that on success
        // saveLike can rewrite exactly that row as synced.
        for (ContentValues value : this._database.select("LikesUser", "isSynced=0")) {
            this._syncCount++;

            RequestLike request = new RequestLike();
            RequestLike.ResponseLike like = request.new ResponseLike();
            like.setTargetIdentifier(value.getAsString("targetIdentifier"));
            like.setCreatedOn(value.getAsInteger("createdOn"));
            like.setIsLike(value.getAsBoolean("isLiked"));
            request.setLike(like);

            this._model.getRequests().add(request);
        }
    }

    /**
     * Sets the container's liked flag from the user's newest row for its identifier (false when
     * there is none), then sets its count to the global total plus one if liked. Example: a global
     * count of 4 with a newest row isLiked=true gives 5. Containers without an identifier are left
     * untouched.
     */
    private void updateContainer(ContainerBase container) {
        if (container.getIdentifier() == null) {
            return;
        }

        //Get user likes for target
        ArrayList<ContentValues> userLikes = this._database.select("LikesUser", "targetIdentifier=" + quoteIdentifier(container.getIdentifier()), new String[] { "createdOn", "isLiked" });

        //Get global likes for target
        ArrayList<ContentValues> globalLikes = this._database.select("LikesGlobal", "targetIdentifier=" + quoteIdentifier(container.getIdentifier()), new String[] { "count" });

        if (userLikes.size() > 0) {
            // Ascending by createdOn, so the last element is the user's latest action on this
            // target.
            Collections.sort(userLikes, new Comparator<ContentValues>() {
                public int compare(ContentValues a, ContentValues b) {
                    return a.getAsInteger("createdOn").compareTo(b.getAsInteger("createdOn"));
                }
            });

            //Get ordered, most recent like for user
            container.setLikesIsLiked(userLikes.get(userLikes.size() - 1).getAsBoolean("isLiked"));
        }
        else {
            container.setLikesIsLiked(false);
        }

        //Update global count
        container.setLikesCount(globalLikes.size() > 0 ? globalLikes.get(0).getAsInteger("count") : 0);
        //Add the current user's like
        container.setLikesCount(container.getLikesCount() + (container.getLikesIsLiked() ? 1 : 0));
    }

    /**
     * Rebuilds the dashboard's likes list: for each target only the newest row is kept, and only
     * if that row is a like. The surviving rows are then turned into fully initialized containers.
     */
    private void updateDashboard(ContainerDashboard container) {
        ArrayList<ContentValues> userLikes = this._database.select("LikesUser");

        Collections.sort(userLikes, new Comparator<ContentValues>() {
            public int compare(ContentValues a, ContentValues b) {
                return a.getAsInteger("createdOn").compareTo(b.getAsInteger("createdOn"));
            }
        });

        // A row is dropped when a row later in the sorted list has the same target and a larger
        // createdOn. Example: target A with rows at 5 (liked) and 9 (unliked) loses row 5 to the
        // newer row and row 9 because it is not a like, so A is not listed.
        for (int i = 0; i < userLikes.size(); i++) {
            ContentValues userLike = userLikes.get(i);

            boolean allowed = true;

            for (int j = i + 1; j < userLikes.size(); j++) {
                ContentValues otherUserLike = userLikes.get(j);

                if (userLike.getAsString("targetIdentifier").equals(otherUserLike.getAsString("targetIdentifier"))) {
                    if (userLike.getAsInteger("createdOn") < otherUserLike.getAsInteger("createdOn")) {
                        allowed = false;
                        break;
                    }
                }
            }

            if (!userLike.getAsBoolean("isLiked")) {
                allowed = false;
            }

            if (!allowed) {
                userLikes.remove(i);
                // Stepping i back after the removal keeps the element that shifted into position i
                // from being skipped.
                i--;
            }
        }

        ArrayList<ContainerBase> likes = new ArrayList<ContainerBase>();

        for (ContentValues userLike : userLikes) {
            // Targets for which no handler creates a container are left out of the list.
            ContainerBase like = BaseHandler.createContainerWithIdentifierAll(userLike.getAsString("targetIdentifier"));
            if (like == null) {
                continue;
            }
            BaseHandler.initializeContainerAll(like);
            likes.add(like);
        }

        //Sort
        Collections.sort(likes, new Comparator<ContainerBase>() {
            public int compare(ContainerBase a, ContainerBase b) {
                if (a instanceof ContainerSession && b instanceof ContainerSession) {
                    return ((ContainerSession) a).getStartsOn().compareTo(((ContainerSession) b).getStartsOn());
                }
                if (a instanceof ContainerSession && !(b instanceof ContainerSession)) {
                    return -1;
                }
                if (!(a instanceof ContainerSession) && b instanceof ContainerSession) {
                    return 1;
                }
                String as = (a.getContentType() != null ? a.getContentType().getName() : "");
                String bs = (b.getContentType() != null ? b.getContentType().getName() : "");
                return bs.compareTo(as);
            }
        });

        container.setLikes(likes);
    }

    //MARK: Protected functions override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);

        // A fresh like command is made on every load and disposed again in unloadContainer.
        container.setCommandLike(new RelayCommand(container, this));

        if (container instanceof  ContainerDashboard) {
            this.updateDashboard((ContainerDashboard) container);
        }

        // Also runs for a dashboard; it returns early when the container has no identifier.
        this.updateContainer(container);
    }

    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);

        commandDispose(container.getCommandLike());

        if (container instanceof  ContainerDashboard) {
            ((ContainerDashboard) container).setLikes(null);
        }
    }

    //MARK: BaseHandler functions override
    public void applicationDidResume() {
        super.applicationDidResume();

        // Resuming the application retries any unsynced likes.
        this.syncLikes();
    }

    /**
     * The like command can run only on sessions and on messages whose receiver role id is 3. Every
     * other container returns false for it, and other commands keep the base result.
     */
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        boolean result = super.relayCommandCanExecute(command, parameter);

        ContainerBase container = (ContainerBase) command.getObject();

        if (command == container.getCommandLike()) {
            if (container instanceof ContainerSession) {
                return true;
            }
            else if (container instanceof ContainerMessage) {
                ContainerMessage message = (ContainerMessage) container;
                if (message.getMessage().getReceiverRoleId().intValue() == 3) {
                    return true;
                }
            }

            return false;
        }

        return result;
    }

    public void relayCommandExecute(RelayCommand command, Object parameter) {
        super.relayCommandExecute(command, parameter);

        ContainerBase container = (ContainerBase) command.getObject();

        if (command == container.getCommandLike()) {
            // Timestamp in whole seconds since the epoch. Together with the target it forms the
            // key saveLike matches on, which is why a second tap within the same second is
            // ignored.
            int createdOn = (int) (new Date().getTime() / 1000);

            int count = this._database.rowCount("LikesUser", "targetIdentifier=" + quoteIdentifier(container.getIdentifier()) + " AND createdOn=" + createdOn);
            if (count > 0) {
                //A like for this target already exists within the same second
                return;
            }

            ContentValues values = new ContentValues();
            values.put("targetIdentifier", container.getIdentifier());
            values.put("createdOn", createdOn);
            // The new row inverts the current state, so each execution toggles the like. The row
            // stays isSynced=false until a RequestLike carrying it succeeds.
            values.put("isLiked", !container.getLikesIsLiked());
            values.put("isSynced", false);
            this._database.save("LikesUser", values);

            ArrayList<ContainerBase> containers;
            // Every visible container showing the same target is refreshed, then the dashboard if
            // it is on top of the stack, before the change is sent.
            containers = this.getVisibleContainersWithIdentifier(container.getIdentifier());

            for (ContainerBase itemContainer : containers) {
                this.updateContainer(itemContainer);
            }

            if (this._model.getOpenedContainers().peek() instanceof ContainerDashboard) {
                ContainerDashboard dashboard = (ContainerDashboard) this._model.getOpenedContainers().peek();
                this.updateDashboard(dashboard);
            }

            this.syncLikes();
        }
    }

    /**
     * Completed like requests are taken out of the shared collection here. The pending counter is
     * lowered for each of them whether or not it succeeded.
     */
    public void observableCollectionDidAddObject(ObservableCollection<Object> observableCollection, Object item) {
        if (observableCollection == this._model.getCompletedRequests()) {
            if (item instanceof RequestLike) {
                observableCollection.remove(item);
                RequestLike request = (RequestLike) item;
                // A status code of 0 counts as success; only then is the row stored as synced.
                if (request.getResponse() != null && request.getResponse().getStatusCode().intValue() == 0) {
                    this.saveLike(request.getLike());
                }

                this._syncCount--;
            }
            else if (item instanceof RequestLikes) {
                observableCollection.remove(item);
                RequestLikes request = (RequestLikes) item;

                if (request.getResponse() instanceof RequestLikes.ResponseLikes) {
                    RequestLikes.ResponseLikes response = (RequestLikes.ResponseLikes) request.getResponse();

                    ArrayList<String> updatedContainerIds = new ArrayList<String>();

                    // Within one transaction, all synced rows and all global counts are replaced
                    // by the server's data. Unsynced rows are not deleted, so pending local
                    // toggles survive the refresh.
                    this._database.beginTransaction();
                    this._database.remove("LikesUser", "isSynced=1");
                    this._database.remove("LikesGlobal");

                    if (response.getLikesGlobal() != null) {
                        for (String identifier : response.getLikesGlobal().keySet()) {
                            ContentValues values = new ContentValues();
                            values.put("targetIdentifier", identifier);
                            // Global counts arrive as Double values and are stored as int.
                            values.put("count", ((Double) response.getLikesGlobal().get(identifier)).intValue());
                            this._database.save("LikesGlobal", values);

                            updatedContainerIds.add(identifier);
                        }
                    }

                    // Server likes get synthetic createdOn values 1, 2, 3 and so on, and are all
                    // marked as likes. Local toggles use epoch seconds, which are far larger, so a
                    // pending toggle still sorts as the newest row in updateContainer.
                    int createdOn = 0;
                    if (response.getLikes() != null) {
                        for (RequestLike.ResponseLike like : response.getLikes()) {
                            createdOn++;
                            like.setCreatedOn(createdOn);
                            like.setIsLike(true);

                            if (this.saveLike(like)) {
                                updatedContainerIds.add(like.getTargetIdentifier());
                            }
                        }
                    }

                    this._database.endTransaction();

                    // Only visible containers whose identifier appeared in the response are
                    // recomputed.
                    ArrayList<ContainerBase> containers = this.getVisibleContainersOfClass(ContainerBase.class);
                    for (ContainerBase container : containers) {
                        if (container.getIdentifier() == null || !updatedContainerIds.contains(container.getIdentifier())) {
                            continue;
                        }

                        this.updateContainer(container);
                    }

                    if (this._model.getOpenedContainers().peek() instanceof ContainerDashboard) {
                        ContainerDashboard dashboard = (ContainerDashboard) this._model.getOpenedContainers().peek();
                        this.updateDashboard(dashboard);
                    }
                }

                this._syncCount--;
            }
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);

        if (this._model == null) {
            return;
        }

        // Logging in or out triggers a sync; syncLikes itself returns early when the user is not
        // authenticated.
        if (evt.getSource() == this._model.getUser() && evt.getPropertyName().equals("isAuthenticated")) {
            this.syncLikes();
        }
    }
}
