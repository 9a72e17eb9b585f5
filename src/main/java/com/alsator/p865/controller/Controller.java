/*
 * Builds the application's root controller. It fixes the project file locations, seeds the model
 * with a default user and a root content container, and creates the full set of feature handlers.
 * It then passes each application lifecycle event and remote notification first to its own base
 * class and then to every handler in list order. Disposing it disposes each handler and drops the
 * list.
 */
package com.alsator.p865.controller;

import android.view.WindowManager;

import com.alsator.p865.MainActivity;
import com.alsator.p865.globals.Globals;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class Controller extends BaseHandler
{
    /**
     * Handlers in creation order, which is also the order in which every forwarded event reaches
     * them.
     */
    private ArrayList<BaseHandler> _handlers;

    public Controller()
    {
        // Sets the window flag that keeps the display from turning off while this window is
        // visible.
        MainActivity.getSharedActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Project id 0 gives the directory name "0" under Globals.directoryProjects(); the four
        // files set below all live inside that directory.
        _model.getProject().setProjectId(0);
        _model.getProject().setDirectoryProject(new File(Globals.directoryProjects(), String.valueOf(_model.getProject().getProjectId())));
        _model.getProject().setFilePathPackage(new File(_model.getProject().getDirectoryProject(), "data.exp"));
        _model.getProject().setFilePathProjectXML(new File(_model.getProject().getDirectoryProject(), "project.xml"));
        _model.getProject().setFilePathDataXML(new File(_model.getProject().getDirectoryProject(), "data.xml"));
        _model.getProject().setFilePathSystemXML(new File(_model.getProject().getDirectoryProject(), "system.xml"));
        _model.getUser().setUserId(0);
        // The root content container holds the same user object as the model.
        _model.getContainerContent().setUser(_model.getUser());
        // Pushed first, so the content container sits at the bottom of the opened-containers stack
        // that ContactsHandler.loadContainer inspects with peek().
        _model.getOpenedContainers().push(_model.getContainerContent());

        // Handlers are built after the model setup above because their constructors read it; for
        // example, DialogHandler initializes the model's dialog and ContactsHandler subscribes to
        // the user.
        _handlers =  new ArrayList<BaseHandler>();
        _handlers.add(new PermissionsHandler());
        _handlers.add(new WebHandler());
        _handlers.add(new LoginHandler());
        _handlers.add(new NotificationsHandler());
        _handlers.add(new TimelineHandler());
        _handlers.add(new NavigationHandler());
        _handlers.add(new DialogHandler());
        _handlers.add(new UpdateHandler());
        _handlers.add(new DataHandler());
        _handlers.add(new UsersHandler());
        _handlers.add(new SocialHandler());
        _handlers.add(new LikesHandler());
        _handlers.add(new MessagesHandler());
        _handlers.add(new SearchHandler());
        _handlers.add(new ActionHandler());
        _handlers.add(new BeaconHandler());
        _handlers.add(new MapHandler());
        _handlers.add(new GamesHandler());
        _handlers.add(new MomentsHandler());
        _handlers.add(new EventsHandler());
        _handlers.add(new ScanHandler());
        _handlers.add(new ChatbotHandler());
        _handlers.add(new RecommendationsHandler());
        _handlers.add(new RatingHandler());
        _handlers.add(new ContactsHandler());

        // Runs only after every handler has been constructed.
        loadContainerAll(_model.getUser());
        initializeContainerAll(_model.getContainerContent());
    }

    @Override
    public void dispose()
    {
        // After dispose, _handlers is null, so no lifecycle method may be forwarded afterwards.
        for (BaseHandler _handler : _handlers)
            _handler.dispose();

        _handlers.clear();
        _handlers = null;
    }

    @Override
    public void applicationDidStart()
    {
        // The base class handles the event before any handler sees it; the methods below follow
        // the same order.
        super.applicationDidStart();

        for (BaseHandler _handler : _handlers)
            _handler.applicationDidStart();
    }

    @Override
    public void applicationDidResume()
    {
        super.applicationDidResume();

        for (BaseHandler _handler : _handlers)
            _handler.applicationDidResume();
    }

    @Override
    public void applicationDidPause()
    {
        super.applicationDidPause();

        for (BaseHandler _handler : _handlers)
            _handler.applicationDidPause();
    }

    @Override
    public void applicationDidStop()
    {
        super.applicationDidStop();

        for (BaseHandler _handler : _handlers)
            _handler.applicationDidStop();
    }

    @Override
    public void didReceiveRemoteNotification(HashMap<String, Object> data)
    {
        super.didReceiveRemoteNotification(data);

        // The same data map is passed to every handler in turn.
        for (BaseHandler _handler : _handlers)
            _handler.didReceiveRemoteNotification(data);
    }
}
