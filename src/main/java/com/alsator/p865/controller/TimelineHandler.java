/*
 * Builds the children of timeline containers from rows of the "Timeline" table: rows are sorted
 * newest first by dateShow, capped, stripped of entries dated in the future, and each row's
 * containerClass name is turned into a container instance by reflection. The handler registers as
 * a database listener in its constructor and unregisters in dispose, so table changes re-run the
 * load on the opened or visible timeline containers. Each loaded container also gets a feed
 * command that goes home and then shows a timeline; it is disabled while a timeline is on top of
 * the opened-container stack.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.velsania.ContentContainer;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.model.Database;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerTimelineBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class TimelineHandler extends BaseHandler implements Database.IDatabaseListener {

    /**
     * The cap is applied before future-dated rows are removed, so fewer than 200 items can remain
     * when some of the newest 200 are not yet due.
     */
    public final int MaxItemsInTimeline = 200;

    public TimelineHandler() {
        super();

        _database.addListener(this);
    }

    @Override
    public void dispose() {
        _database.removeListener(this);

        super.dispose();
    }

    private void loadTimeline(ContainerTimeline container) {
        ArrayList<ContentValues> result = _database.select("Timeline", new String[] { "identifier", "dateShow", "containerClass" });

        // Sorts descending, e.g. dateShow values 100, 300, 200 become 300, 200, 100, so index 0 is
        // the newest row.
        Collections.sort(result, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues lhs, ContentValues rhs) {
                return rhs.getAsInteger("dateShow").compareTo(lhs.getAsInteger("dateShow"));
            }
        });

        // Because the list is descending, trimming from the end drops the oldest rows.
        while (result.size() > MaxItemsInTimeline) {
            result.remove(result.size() - 1);
        }

        // Current time in whole seconds, so dateShow is compared as seconds since the epoch.
        Integer dateNow = (int)(new Date().getTime() / 1000);
        for (int a = 0; a < result.size(); a++) {
            ContentValues current = result.get(a);

            if (dateNow < current.getAsInteger("dateShow")) {
                result.remove(a);
                // Stepping back keeps the row that shifted into index a from being skipped.
                a--;
            }
        }

        // Only the newest entry is compared; if it matches the current first child, the existing
        // children are kept and nothing is rebuilt.
        if (result.size() > 0 && container.getChildren().size() > 0) {
            if (result.get(0).getAsString("identifier").equals(((ContainerBase)container.getChildren().get(0)).getIdentifier())) {
                return;
            }
        }

        ArrayList<ContentContainer> items = new ArrayList<>();

        for (ContentValues current : result) {
            ContainerTimelineBase timelineItem = null;

            try {
                // Container classes live in the same package as ContainerBase
                String className = ContainerBase.class.getName().replace(ContainerBase.class.getSimpleName(), "") + current.getAsString("containerClass");

                Class<?> classId = Class.forName(className);
                timelineItem = (ContainerTimelineBase)createContainerWithClass(classId);

                if (timelineItem == null) {
                    // Returning here skips setChildren, so the container keeps its previous
                    // children, including any items already built in this pass.
                    return;
                }
            }
            catch (Exception e) {
                // An unknown class name or a failed cast drops only this row.
                continue;
            }

            items.add(timelineItem);

            timelineItem.setParent(container);
            timelineItem.setIdentifier(current.getAsString("identifier"));

            // Parent and identifier are set before initialization so the initializer sees them.
            initializeContainerAll(timelineItem);
        }

        container.setChildren(items);
    }

    private void unloadTimeline(ContainerTimeline container) {
        container.getChildren().clear();
    }

    @Override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);

        // A fresh command is created on each load; unloadContainer disposes it again.
        container.setCommandFeed(new RelayCommand(container, this));

        if (container instanceof ContainerTimeline) {
            loadTimeline((ContainerTimeline)container);
        }
    }

    @Override
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);

        commandDispose(container.getCommandFeed());

        if (container instanceof ContainerTimeline) {
            unloadTimeline((ContainerTimeline)container);
        }
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object param) {
        // Identity comparison separates the feed command from the commands handled by the base
        // class.
        if (command == ((ContainerBase)command.getObject()).getCommandFeed()) {
            return !(_model.getOpenedContainers().peek() instanceof ContainerTimeline);
        }

        return super.relayCommandCanExecute(command, param);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object param) {
        super.relayCommandExecute(command, param);

        ContainerBase container = (ContainerBase)command.getObject();
        if (command == container.getCommandFeed()) {
            // Navigates home first, so the timeline is shown from the home state.
            container.getCommandHome().execute(null);
            showContainerWithClass(ContainerTimeline.class);
        }
    }

    @Override
    public void databaseTableUpdated(Database database, String table) {
        // A Timeline table change reloads only the top container, and only while it is loading;
        // any other table change reloads every visible timeline container.
        if (table.equals("Timeline")) {
            if (_model.getOpenedContainers().peek() instanceof ContainerTimeline) {
                ContainerTimeline container = (ContainerTimeline)_model.getOpenedContainers().peek();
                if (container.getIsLoading() == true) {
                    loadTimeline(container);
                }
            }
        }
        else {
            ArrayList<ContainerTimeline> list = getVisibleContainersOfClass(ContainerTimeline.class);
            if (list.size() > 0) {
                for (ContainerTimeline container : list) {
                    loadTimeline(container);
                }
            }
        }
    }
}
