/*
 * Keeps a local list of users in step with the server and builds the user list screens from it.
 * syncUsers queues a RequestUsers carrying the last saved timestamp. When that request shows up in
 * the completed-requests collection, observableCollectionDidAddObject writes the returned users
 * into the Users table, saves the new timestamp and sync time, and rebuilds the open
 * ContainerUsers through updateUsers. Loading a ContainerUsers triggers a throttled sync, fills
 * its children and subscribes to its searchTerm and sort changes; unloading undoes this. Loading
 * or saving a single user also queues a photo download, tracked by file name in
 * _resourcesDownloading until its RequestResource completes.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.os.Handler;

import com.velsania.ContentContainer;
import com.velsania.ContentHandler;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.valueObjects.RequestUsers;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class UsersHandler extends UserBaseHandler
{
	// globals
	private static final String SettingsKeyLastTimestamp = "UserTimestamp";
	/**
	 * Holds the wall-clock time of the last finished users sync, in whole seconds; syncUsers reads
	 * it to skip unforced syncs less than 300 seconds apart.
	 */
	private static final String SettingsKeyLastSync = "UserLastSync";
	
	// members
	private boolean _usersRequestIsRunning;
	/**
	 * Pending delayed logging of a search term; every searchTerm change cancels it and may replace
	 * it.
	 */
	private Handler _timerLogSearch;
	/**
	 * File names of photos whose download is queued. An entry is added before a RequestResource is
	 * queued and removed when that request completes, so the same photo is not requested twice at
	 * once.
	 */
	private ArrayList<String> _resourcesDownloading = new ArrayList<String>();

	// initialize
	public UsersHandler()
	{
		// Listens for authentication changes on the current user and for finished requests;
		// dispose removes both listeners before the base cleanup.
		_model.getUser().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}
	
	// uninitialize
	public void dispose()
	{
		_model.getUser().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);
		
		super.dispose();
	}
	
	// base override
	protected void userBaseHandlerLoadUser(final ContainerUser user)
	{
		// Every user loaded or saved through this handler also gets its photo fetched when no
		// local copy exists.
		super.userBaseHandlerLoadUser(user);
		
		downloadUserPhoto(user);
	}
	
	protected void userBaseHandlerSaveUser(final ContainerUser user)
	{
		super.userBaseHandlerSaveUser(user);
		
		downloadUserPhoto(user);
	}
	
	/**
	 * Returns early when the user has no photo or no photo value, or when the file is already
	 * queued or already on disk. It also returns when copyAssetToFile reports success for that
	 * path. Only otherwise is a RequestResource queued. The local file name is the last path
	 * segment of the photo hash, while the requested name appends a dot and the photo extension to
	 * it.
	 */
	private void downloadUserPhoto(final ContainerUser user)
	{
		if(user.getPhoto() == null)
			return;
		
		if(user.getPhoto().getValue() == null)
			return;
		
		String hashWithExtension = FilenameUtils.getName(user.getPhoto().getHash());
		
		if(_resourcesDownloading.contains(hashWithExtension))
			return;
		
		File path = new File(Globals.directoryFiles(),hashWithExtension);
		
		if (path.exists())
			return;
		
		if(Globals.copyAssetToFile(path, getContext()))
			return;
			
		// add request to download resource
		_resourcesDownloading.add(hashWithExtension);
		
		RequestResource request = new RequestResource();
		request.setHashWithExtension(hashWithExtension + "." + user.getPhoto().getExtension());
		request.setDownloadPath(path);
		request.setContext(user);
		// The handler listens on the request itself; the completion branch uses isListener to pick
		// out only the photo requests it queued.
		request.addPropertyChangeListener(this);
		_model.getRequests().add(request);
	}
	
	/**
	 * Skipped while a users request is in flight or while the user is not authenticated. Unless
	 * forced, it also stops when the last sync was under 300 seconds ago: with a stored sync of
	 * 1000 and a current time of 1200 seconds, 200 < 300, so nothing is sent. A missing timestamp
	 * setting makes the request carry 0.
	 */
	private void syncUsers(boolean force)
	{
		if(_usersRequestIsRunning == true)
			return;
		
		// skip if user is not authenticated
		if(_model.getUser().getIsAuthenticated() == false)
			return;
		
		// skip if we are not allowed to sync
		if(force == false)
		{
			// get last sync
			int lastSync = 0;
			
			String value = baseHandlerSettingsLoad(SettingsKeyLastSync);
			
			if(value != null)
				lastSync = Integer.valueOf(value);
			
			// get difference
			if((new Date().getTime() / 1000) - lastSync < 300)
				return;
		}
		
		// get timestamp
		int lastTimestamp = 0;
		
		String value = baseHandlerSettingsLoad(SettingsKeyLastTimestamp);
		
		if(value != null)
			lastTimestamp = Integer.valueOf(value);
		
		// update request
		_usersRequestIsRunning = true;
		
		// The running flag set just before this is cleared only when the RequestUsers comes back
		// through the completed-requests collection.
		RequestUsers request = new RequestUsers();
		request.setTimestamp(lastTimestamp);
		_model.getRequests().add(request);
	}
	
	/**
	 * Rebuilds the children of containerUsers from Users rows with roleId 0 and isVisible 1. It
	 * keeps rows whose first or last name contains the search term, ignoring case, then sorts them
	 * by name. It does not contact the server, so it shows whatever the last sync stored.
	 */
	private void updateUsers(final ContainerUsers containerUsers)
	{
		// get users from database
		ArrayList<ContentValues> list = _database.select("Users", "roleId=0 AND isVisible=1", new String[] { "id","identifier","roleId","firstName","lastName" });
		
		// apply search term
		if(containerUsers.getSearchTerm() != null && containerUsers.getSearchTerm().length() > 0)
		{
			// apply filter
			for(int i = 0; i < list.size(); ++i)
			{
				ContentValues item = list.get(i);
				
				if(item.getAsString("firstName") != null && StringUtils.containsIgnoreCase(item.getAsString("firstName"), containerUsers.getSearchTerm()) == true)
					continue;
				
				if(item.getAsString("lastName") != null && StringUtils.containsIgnoreCase(item.getAsString("lastName"), containerUsers.getSearchTerm()) == true)
					continue;
				
				// Decrementing i after a removal keeps the loop on the row that moved into this
				// index: removing index 1 of three rows makes i 0, and the loop increment brings
				// it back to 1, now the former third row.
				list.remove(i--);
			}
		}
		
		// apply sorting
		final int sortOrder = containerUsers.getSort();
		
		Collections.sort(list, new Comparator<ContentValues>() {

			@Override
			public int compare(ContentValues object1, ContentValues object2)
			{
				ArrayList<String> sortKeys = new ArrayList<String>();
				
				// Any sort value other than SortByFirstName orders by last name, then first name.
				if(sortOrder != ContainerUsers.SortByFirstName)
				{
					sortKeys.add("lastName");
					sortKeys.add("firstName");
				}
				else
				{
					sortKeys.add("firstName");
					sortKeys.add("lastName");
				}
				
				for(String sortKey : sortKeys)
				{
					String value1 = object1.getAsString(sortKey);
					String value2 = object2.getAsString(sortKey);
					
					// Rows with a value sort before rows without one. When both are null on a key
					// the next key decides.
					if(value1 == null && value2 == null)
						continue;
					
					if(value1 != null && value2 == null)
						return -1;
					
					if(value1 == null && value2 != null)
						return 1;
					
					if(value1.compareToIgnoreCase(value2) != 0)
						return value1.compareToIgnoreCase(value2);
				}
				
				return 0;
			}
		});
		
		// get all speakers
		ArrayList<ContainerSpeaker> containerSpeakers = ContentHandler.getAllContainerFromParent(_model.getContainerContent(), ContainerSpeaker.class);
		
		// Identifiers of every speaker in the loaded content, without duplicates, used to mark
		// which users are speakers.
		ArrayList<String> speakerIdentifiers = new ArrayList<String>();
		
		for(ContainerSpeaker containerSpeaker : containerSpeakers)
		{
			if(speakerIdentifiers.contains(containerSpeaker.getIdentifier()) == false)
				speakerIdentifiers.add(containerSpeaker.getIdentifier());
		}
		
		ArrayList<ContentContainer> children = new ArrayList<ContentContainer>();
		
		// append new items
		for(ContentValues item : list)
		{
			ContainerUser containerChild = null;
			
			int userId = item.getAsInteger("id");
			
			// The current user's row becomes a ContainerProfile even if that user is also a
			// speaker, because this check comes first. Other rows become a ContainerSpeaker when
			// their identifier matches a speaker, and a plain ContainerUser otherwise.
			if(userId == _model.getUser().getUserId())
				containerChild = new ContainerProfile();
			else if(speakerIdentifiers.contains(item.getAsString("identifier")) == true)
				containerChild = new ContainerSpeaker();
			else
				containerChild = new ContainerUser();
			
			children.add(containerChild);
			
			containerChild.setUserId(item.getAsInteger("id"));
			containerChild.setIdentifier(item.getAsString("identifier"));
			
			// Each child is given only its id and identifier here; all other fields are left to
			// the container initialization.
			BaseHandler.initializeContainerAll(containerChild);
		}
		
		// The new list replaces the children as a whole, so each call rebuilds every child
		// container.
		containerUsers.setChildren(children);
	}
	
	private void unloadUser(final ContainerUser containerUser)
	{}
	
	private void loadUser(final ContainerUser containerUser)
	{
		// user base handler
		userBaseHandlerLoadUser(containerUser);
	}
	
	/**
	 * Reverses loadUsers: it stops listening, so later searchTerm or sort changes no longer
	 * rebuild this container, then empties its children.
	 */
	private void unloadUsers(final ContainerUsers containerUsers)
	{
		// properties
		containerUsers.removePropertyChangeListener(this);
		
		// children
		containerUsers.getChildren().clear();
	}
	
	/**
	 * A throttled sync is queued first, then the children are built at once from the database, and
	 * only then does the handler listen for searchTerm and sort changes. A sync that finishes
	 * later refreshes this list only if the container is on top of the opened containers.
	 */
	private void loadUsers(final ContainerUsers containerUsers)
	{
		// sync
		syncUsers(false);
		
		// initial update
		updateUsers(containerUsers);
		
		// properties
		containerUsers.addPropertyChangeListener(this);
	}
	
	@Override
	protected void loadContainer(ContainerBase container)
	{
		// event
		super.loadContainer(container);
		
		// handle specific
		if(container instanceof ContainerUsers)
			loadUsers((ContainerUsers)container);
		else if(container instanceof ContainerUser)
			loadUser((ContainerUser)container);
	}
	
	@Override
	protected void unloadContainer(ContainerBase container)
	{
		// event
		super.unloadContainer(container);
		
		// handle specific
		if(container instanceof ContainerUsers)
			unloadUsers((ContainerUsers)container);
		else if(container instanceof ContainerUser)
			unloadUser((ContainerUser)container);
	}
	
	/**
	 * Builds a user from an identifier by running the base load on it; returns null when the user
	 * id is still 0 or below afterwards.
	 */
	@Override
	protected ContainerBase createContainerWithIdentifier(String identifier)
	{
		// create
		ContainerUser profile = new ContainerUser();
		profile.setIdentifier(identifier);
		
		// handle
		userBaseHandlerLoadUser(profile);
		
		return profile.getUserId() > 0 ? profile : null;
	}
	
	/**
	 * Forces a sync on resume, which bypasses the 300-second throttle but not the in-flight and
	 * authentication checks.
	 */
	@Override
	public void applicationDidResume()
	{
		// super
		super.applicationDidResume();
		
		// sync
		syncUsers(true);
	}
	
	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
	{
		super.observableCollectionDidAddObject(collection, object);
		
		// check
		if(collection == _model.getCompletedRequests())
		{
			if(object instanceof RequestUsers)
			{
				// remove from list
				collection.remove(object);
				
				// get request
				RequestUsers requestUsers = (RequestUsers)object;
				
				// check context
				ContainerBase openedContainer = _model.getOpenedContainers().peek();
				
				// Only a ContainerUsers on top of the opened containers is refreshed after the
				// write; a users list that is loaded but not on top keeps its old children.
				ContainerUsers containerUsers = (openedContainer instanceof ContainerUsers) ? (ContainerUsers)openedContainer : null;
				
				// check response
				if(requestUsers.getResponse() instanceof RequestUsers.ResponseUsers)
				{
					// get response
					RequestUsers.ResponseUsers response = (RequestUsers.ResponseUsers)requestUsers.getResponse();
					
					if(response.getUsers() != null)
					{
						// update database
						_database.beginTransaction();
						
						// The update runs in one database transaction. The signed-in user's own
						// entry is skipped, deleted users are removed by id, and every other entry
						// is copied into a new ContainerUser and saved, which also queues its
						// photo download.
						for(RequestUser.ResponseUser item : response.getUsers())
						{
							// skip current user
							if(item.getUserId() == _model.getUser().getUserId())
								continue;
							
							if(item.getIsDeleted() == true)
								_database.remove("Users", "id=" + item.getUserId());
							else
							{
								ContainerUser containerUser = new ContainerUser();
								
								userBaseHandlerCopyUser(item, containerUser);
								userBaseHandlerSaveUser(containerUser);
							}
						}
						
						// The server's timestamp is kept for the next incremental request, and the
						// current time in seconds marks this sync for the throttle.
						baseHandlerSettingsSave(SettingsKeyLastTimestamp, String.valueOf(response.getTimestamp()));
						baseHandlerSettingsSave(SettingsKeyLastSync, String.valueOf((int) (new Date().getTime() / 1000)));
						
						_database.endTransaction();
						
						// reload
						if(containerUsers != null)
							updateUsers(containerUsers);
					}
				}
				
				// Cleared even when the response is missing or has no users, so a failed request
				// does not block later syncs; in that case neither the timestamp nor the sync time
				// is updated.
				_usersRequestIsRunning = false;
			}
			else if(object instanceof RequestResource)
			{
				RequestResource resourceRequest = (RequestResource)object;
				
				// Resource requests queued by other handlers are left in the collection for them.
				if(resourceRequest.isListener(this) == false)
					return;
				
				// remove from list
				collection.remove(object);
				
				// handle
				ContainerUser user = (ContainerUser)resourceRequest.getContext();
				
				// Only status code 0 counts as success and notifies listeners of the user's Photo
				// property; on failure nothing is notified.
				if(resourceRequest.getResponse() != null && resourceRequest.getResponse().getStatusCode() == 0)
					user.notify("Photo");
				
				// The download path's file name equals the hashWithExtension added in
				// downloadUserPhoto, so this frees the entry on success and on failure alike.
				_resourcesDownloading.remove(resourceRequest.getDownloadPath().getName());
			}
		}
	}
	
	// changeevent
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		super.propertyChange(event);
		
		// check
		if(_model == null)
			return;
		
		// check
		if(event.getSource() == _model.getUser())
		{
			// Any change of isAuthenticated forces a sync; syncUsers itself ignores it while the
			// user is not authenticated.
			if(event.getPropertyName().equals("isAuthenticated"))
				syncUsers(true);
		}
		else if(event.getSource() instanceof ContainerUsers)
		{
			// get users
			ContainerUsers containerUsers = (ContainerUsers)event.getSource();
			
			// check
			if(event.getPropertyName().equals("searchTerm"))
			{
				// clear timer
				if(_timerLogSearch != null)
				{
					// Each searchTerm change cancels the pending log and, for a non-empty term,
					// schedules a new one 1000 ms later, so only a term left unchanged for a
					// second is logged. The list itself is filtered right away.
					_timerLogSearch.removeCallbacksAndMessages(null);
					_timerLogSearch = null;
				}
				
				// check
				if(containerUsers.getSearchTerm() != null && containerUsers.getSearchTerm().length() > 0)
				{
					// get term
					final String term = containerUsers.getSearchTerm();
					
					// start timer
					_timerLogSearch = new Handler();
					_timerLogSearch.postDelayed(new Runnable() {

						// The field is cleared before logging so that the next change does not try
						// to cancel a finished timer; the term is logged only when the user has a
						// command action.
						public void run() {

							// reset
							_timerLogSearch = null;
							
							// log search request
							if(_model.getUser().getCommandAction() != null)
								_model.getUser().getCommandAction().execute(new RequestAction(1008, null, term));
						}
					}, 1000);
				}
				
				// update list
				updateUsers(containerUsers);
			}
			else if(event.getPropertyName().equals("sort"))
				updateUsers(containerUsers);
		}
	}
}
