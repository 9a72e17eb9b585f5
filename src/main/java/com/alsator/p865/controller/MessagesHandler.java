/*
 * Keeps a local Messages table in step with the server and turns its rows into containers for
 * chats, the feed timeline, notifications and the inbox. A 5-second Handler loop calls
 * syncMessagesIgnoringTimeout, which enqueues a RequestMessages carrying the last saved server
 * timestamp. Results come back through observableCollectionDidAddObject, which saves users and
 * messages inside transactions, refreshes the visible containers whose target matches, recounts
 * unread badges and stores the new timestamp. The _syncRunning flag is shared by syncing and
 * posting: it blocks a second sync and is mirrored into the loading state of visible timeline and
 * messages containers. Relay commands created in loadContainer are gated in relayCommandCanExecute
 * and carried out in relayCommandExecute, often by pushing a new container onto the opened list.
 */
package com.alsator.p865.controller;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.velsania.ContentContainer;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChat;
import com.alsator.p865.valueObjects.ContainerChatUser;
import com.alsator.p865.valueObjects.ContainerComments;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerInbox;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerNotifications;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestMessage;
import com.alsator.p865.valueObjects.RequestMessages;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestResourceUpload;
import com.alsator.p865.valueObjects.RequestUser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jalredor.valueObjects.FTResponseResource;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class MessagesHandler extends ResourceBaseHandler {
	/**
	 * Settings key holding the server timestamp of the last applied sync response. It is sent as
	 * the starting point of the next RequestMessages and reset to "0" when authentication changes,
	 * so the next sync asks for everything.
	 */
	private static final String SettingsKeyLastTimestamp = "MessagesLastTimestamp";
	
	/**
	 * Epoch seconds at which the last sync response was applied. Timed syncs compare it with a 30
	 * or 15 second interval; setting it to 0 makes the next timed check pass.
	 */
	private int _syncLastSyncTimestamp;
	/**
	 * Drives the polling loop; created in startSyncTimer and set back to null in
	 * applicationDidPause.
	 */
	private Handler _syncTimer;
	/**
	 * True from the moment a sync or a post is enqueued until its completed request is handled.
	 * While set, syncMessagesIgnoringTimeout refuses to start, and visible timeline and messages
	 * containers show as loading.
	 */
	private boolean _syncRunning;
	/**
	 * File names, without extension, of resources whose download has been requested and not yet
	 * completed. It stops the same file from being requested twice and lets message containers
	 * show a loading state.
	 */
	private ArrayList<String> _resourcesDownloading = new ArrayList<String>();
	
	
	/*
	 * Constructor
	 */
	
	public MessagesHandler() {
		// Two subscriptions: user property changes, where isAuthenticated triggers a full resync,
		// and the completed-requests collection, where every request result is handled. dispose
		// must remove both.
		_model.getUser().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}
	
	/*
	 * Dispose
	 */
	
	public void dispose() {
		// Undoes the two subscriptions made in the constructor before the base class releases its
		// own state.
		_model.getUser().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);
		
		super.dispose();
	}
	
	
	/*
	 * Unread messages
	 */
	
	private void updateState() {
		// Passing null selects the routine path: every opened container gets new counts and every
		// visible inbox is rebuilt.
		updateState(null);
	}
	
	/**
	 * Counts unread, already visible rows in Messages and splits them into messages and
	 * notifications. Example: 7 unread rows with visibleFrom in the past, 3 of them with
	 * senderRoleId 4, give 4 unread messages and 3 unread notifications. When the user is not
	 * authenticated, notifications stay 0 and all 7 count as messages. A single container that is
	 * not in the opened list is left alone.
	 */
	private void updateState(ContainerBase containerBase) {
		// check for single container
		if (containerBase != null) {
			// A container outside the opened list receives no counts.
			if (!_model.getOpenedContainers().contains(containerBase))
				return;
		}
		
		// const
		int unreadMessages = 0;
		// Both totals are recomputed from the database each time; nothing is kept between calls.
		int unreadNotifications = 0;

		// count
		unreadMessages += _database.rowCount("Messages", "isRead=0 AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000));
		// Notification rows (senderRoleId 4) are counted only for an authenticated user.
		if (_model.getUser().getIsAuthenticated())
			unreadNotifications += _database.rowCount("Messages", "senderRoleId=4 AND isRead=0 AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000));
		
		// The first count already includes notification rows, so they are subtracted to keep the
		// two badges from counting the same row twice.
		unreadMessages -= unreadNotifications;
		
		// single container
		if (containerBase != null) {
			// The single-container path only sets badges and does not rebuild inboxes.
			containerBase.setMessagesUnread(unreadMessages);

			// The notification badge is set only where the notifications command may run, which
			// relayCommandCanExecute limits to positions 0 and 1 of the opened list, and at
			// position 1 only to timeline, dashboard or inbox containers.
			if (containerBase.getCommandNotifications() != null)
				if (containerBase.getCommandNotifications().canExecute(null))
					containerBase.setNotificationsUnread(unreadNotifications);

		// routine update controller references
		} else {
			// Every opened container gets the same totals, since the counts are global rather than
			// per container.
			for (ContainerBase container : _model.getOpenedContainers()) {
				container.setMessagesUnread(unreadMessages);
				
				if (container.getCommandNotifications() != null)
					if (container.getCommandNotifications().canExecute(null))
						container.setNotificationsUnread(unreadNotifications);
			}
			
			// Visible inboxes are rebuilt so their entries reflect the rows just counted.
			for (ContainerInbox obj : this.<ContainerInbox> getVisibleContainersOfClass(ContainerInbox.class))
				 loadInbox(obj);
		}
	}
	
	/**
	 * Interprets a message or push payload. Keys are tried in a fixed order and the first match
	 * wins: "2" opens the container with that identifier, "1" opens a website path, a sender with
	 * senderRoleId 0 opens a chat with that user, and receiverRoleId 3 refreshes the feed of the
	 * top container. With onlyCheck true it only reports whether the payload would be handled,
	 * with no side effects. It returns false for null data, an incomplete login or a payload with
	 * none of these keys.
	 */
	private boolean handleMessageData(HashMap<String, Object> data, boolean onlyCheck) {
		// validate
		if (data == null)
			return false;
		// Payloads are ignored until the login state is completed, so no container is opened for
		// an unknown user.
		if (_model.getUser().getState() != ContainerLogin.StateCompleted)
			return false;
	
		// open message
		if (data.get("2") != null) {
			// In check mode the key alone decides the result.
			if (!onlyCheck) {
				// container
				ContainerBase container = createContainerWithIdentifierAll((String) data.get("2"));
				
				// add container
				if (container != null) {
					// A container without a load command is initialized first, so the select
					// command below receives a ready container.
					if (container.getCommandLoad() == null)
						initializeContainerAll(container);
					
					// trigger selection
					ContainerBase currentContainer = _model.getOpenedContainers().peek();
				
					// Selection is routed through the top container's select command, so that
					// container's own canExecute rules decide whether the target opens.
					if (currentContainer != null)
						if (currentContainer.getCommandSelect() != null)
							if (currentContainer.getCommandSelect().canExecute(container))
								currentContainer.getCommandSelect().execute(container);
				}
			}
			
			// True is returned even if no container resolved for the identifier, because the key
			// itself was recognized.
			return true;
		}
		
		// open website
		if (data.get("1") != null) {
			if (!onlyCheck) {
				// container
				ContainerWebsite container = new ContainerWebsite();
				container.setPath((String) data.get("1"));

				// add container
				initializeContainerAll(container);
				// The website container becomes the new top of the opened list.
				_model.getOpenedContainers().push(container);
			}
		
			return true;
		}

		// open user chat
		if ((data.get("sender") != null) && (data.get("senderRoleId") != null) && (((Double) data.get("senderRoleId")).intValue() == 0)) {
			if (!onlyCheck) {
				// user
				ContainerUser user = new ContainerUser();
				user.setIdentifier((String) data.get("sender"));
				// The user is read from the local Users table; when no title comes back the user
				// is not known locally and no chat opens, though the payload still counts as
				// handled.
				userBaseHandlerLoadUser(user);

				if (user.getTitle() != null) {
					// container
					ContainerChat container = new ContainerChat();
					container.setTargetIdentifier((String) data.get("sender"));
					container.setUserChat(user);
					
					// add container
					initializeContainerAll(container);
					_model.getOpenedContainers().push(container);
				}
			}
			
			return true;
		}
		
		// update receiver messages
		if ((data.get("receiverRoleId") != null) && (((Double) data.get("receiverRoleId")).intValue() == 3)) {
			// Feed payloads refresh whatever is on top by running its feed command, if it has one
			// and allows it.
			if (!onlyCheck) {
				ContainerBase container = _model.getOpenedContainers().peek();
				
				if (container != null)
					if (container.getCommandFeed() != null)
						if (container.getCommandFeed().canExecute(null))
							container.getCommandFeed().execute(null);
			}
			
			return true;
		}
		
		// not available
		return false;
	}
	
		
	/*
	 * Load messages
	 */
	
	private ArrayList<ContentContainer> loadMessagesWithTargetIdentifierOrUserId(String identifier, int userId, int senderRoleId, boolean addSelfMessages) {
		// validate
		if (_model.getUser().getIsAuthenticated() == false)
			return null;
		// At least one of identifier, userId or senderRoleId must be given; otherwise there is
		// nothing to query.
		if ((identifier == null) && (userId == 0) && (senderRoleId == 0))
			return null;

		// lookup user id
		if ((userId == 0) && (identifier != null)) {
			ArrayList<ContentValues> data = _database.select(
					"Users", 
					"identifier=" + sqlQuote(identifier), 
					new String[] { "id" });
			
			if (data.size() > 0)
				userId = data.get(0).getAsInteger("id");
			
		// lookup identifier
		} else if ((userId > 0) && (identifier == null)) {
			ArrayList<ContentValues> data = _database.select(
					"Users", 
					"id=" + userId, 
					new String[] { "identifier" });
			
			if (data.size() > 0)
				identifier = data.get(0).getAsString("identifier");
		}
		
		// load messages
		ArrayList<ContentValues> data = new ArrayList<ContentValues>();
		// Three modes. senderRoleId above 0 returns every visible message from that role, as used
		// for notifications. A resolved userId returns both sides of a one-to-one chat: messages
		// the current user sent to identifier plus messages that user sent to the current user.
		// Otherwise it returns every message targeting identifier, such as an item's comments.
		if (senderRoleId > 0) {
			data.addAll(_database.select(
					"Messages", 
					"senderRoleId=" + senderRoleId + " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000), 
					new String[] { "identifier", "visibleFrom", "isRead" }));
		} else if (userId > 0) {
			data.addAll(_database.select(
					"Messages", 
					"targetIdentifier=" + sqlQuote(identifier) + " AND userId=" + _model.getUser().getUserId() + " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000), 
					new String[] { "identifier", "visibleFrom", "isRead" }));
			data.addAll(_database.select(
					"Messages", 
					"targetIdentifier=" + sqlQuote(_model.getUser().getIdentifier()) + " AND userId=" + userId + " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000), 
					new String[] { "identifier", "visibleFrom", "isRead" }));
		} else {
			data = _database.select(
					"Messages", 
					"targetIdentifier=" + sqlQuote(identifier) + " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000), 
					new String[] { "identifier", "visibleFrom", "isRead" });
		}
		
		// Set when at least one row was marked read, so counts are recomputed once at the end.
		boolean saved = false;
		
		// mark loaded messages as read
		for (ContentValues container : data) {
			// Rows already read are skipped so that only changed rows are written.
			if (container.getAsBoolean("isRead") == true)
				continue;
			
			// The selected row carries only three columns, so the full row is fetched by
			// identifier before the read flag is written back.
			ContentValues message = _database.select(
					"Messages", 
					"identifier=" + sqlQuote(container.getAsString("identifier"))).get(0);
			
			message.put("isRead", true);
			
			_database.save(
					"Messages", 
					message, 
					"identifier=" + sqlQuote(container.getAsString("identifier")));
			
			saved = true;
		}
		
		// One updateState after all writes, rather than one per message, refreshes badges and
		// inboxes.
		if (saved)
			updateState();
		
		// remove messages in future
		int currentTimestamp = ((int) (new Date().getTime() / 1000));
		
		// After a removal the following row shifts into slot i, so i is stepped back to check it
		// as well.
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getAsInteger("visibleFrom") > currentTimestamp) {
				data.remove(i);
				i--;
			}
		}
		
		// sort
		final boolean sortAsc = addSelfMessages == true;
		
		// Chats sort ascending (oldest first) and keep only the newest 25 by dropping from the
		// front; notifications, where addSelfMessages is false, sort descending and keep all rows.
		// Example: visibleFrom 100, 300, 200 sorts to 100, 200, 300 for a chat and 300, 200, 100
		// for notifications.
		Collections.sort(data, new Comparator<ContentValues>() {
			@Override
			public int compare(ContentValues o1, ContentValues o2) {
				return (sortAsc ? o1.getAsInteger("visibleFrom") : o2.getAsInteger("visibleFrom"))
						.compareTo(sortAsc ? o2.getAsInteger("visibleFrom") : o1.getAsInteger("visibleFrom"));
			}	
		});
		
		// keep the latest 25
		if (sortAsc)
			while (data.size() > 25)
				data.remove(0);
		
		// container array
		ArrayList<ContentContainer> containers = new ArrayList<ContentContainer>();
		
		// Each surviving row becomes a full ContainerMessage, which costs one more database read
		// per row.
		for (ContentValues source : data) {
			// The list order set by the sort and trim above becomes the child order.
			containers.add(loadMessageWithIdentifier(source.getAsString("identifier")));
		}
		
		// result
		return containers;
	}
	
	/**
	 * Creates a message container by identifier, initializes it and fills it from its Messages
	 * row.
	 */
	private ContainerMessage loadMessageWithIdentifier(String identifier) {
		// create
		ContainerMessage containerMessage = new ContainerMessage();
		// The identifier must be set before updateMessage, which returns early without one.
		containerMessage.setIdentifier(identifier);
		initializeContainerAll(containerMessage);
		
		updateMessage(containerMessage);
		
		// result
		return containerMessage;
	}
		
	/**
	 * Rebuilds the container's ResponseMessage from the Messages row. With no identifier or no
	 * matching row the container is left unchanged.
	 */
	private void updateMessage(ContainerMessage containerMessage) {
		// validate
		if (containerMessage.getIdentifier() == null)
			return;
		
		// load data
		ArrayList<ContentValues> data = this._database.select("Messages", "identifier=" + sqlQuote(containerMessage.getIdentifier()));
		
		if (data.size() == 0)
			return;
		
		// Identifiers are expected to be unique, so only the first row is used.
		ContentValues source = data.get(0);
		
		// create
		RequestMessage.ResponseMessage source2 = (new RequestMessage()).new ResponseMessage();
		
		// assign
		containerMessage.setMessage(source2);
		
		source2.setMessageId(source.getAsInteger("id"));
		source2.setIdentifier(containerMessage.getIdentifier());
		source2.setUserId(source.getAsInteger("userId"));
		source2.setTargetIdentifier(source.getAsString("targetIdentifier"));
		source2.setSenderRoleId(source.getAsInteger("senderRoleId"));
		source2.setReceiverRoleId(source.getAsInteger("receiverRoleId"));
		source2.setCreatedOn(source.getAsInteger("createdOn"));
		source2.setVisibleFrom(source.getAsInteger("visibleFrom"));
		source2.setText(source.getAsString("text"));
		
		// Data is reset so a payload from an earlier load does not survive when the column is now
		// null.
		source2.setData(null);
		
		// replace placeholders in messages addressed to the user
		if ((source2.getText() != null) && 
			(_model.getUser().getIdentifier() != null) && 
			(source2.getTargetIdentifier() != null) && 
			(source2.getTargetIdentifier().equalsIgnoreCase(_model.getUser().getIdentifier()) == true)) {
			// Placeholder substitution applies only to messages aimed at the current user, with
			// the identifiers compared case-insensitively.
			source2.setText(textByReplacingPlaceholdersInText(source2.getText()));
		}
		
		// replace data
		if (source.get("data") != null) {
			// The JSON written by saveMessage is decoded back into a map with the same type token
			// used for notification payloads.
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, Object>>() { }.getType();
			HashMap<String, Object> data2 = gson.fromJson(source.getAsString("data"), type);
			
			// A null result leaves data unset rather than holding an empty value.
			if (data2 != null)
				source2.setData(data2);
		}
		
		// replace resource
		if (source.getAsString("resourceHash") != null) {
			// source
			FTResponseResource source3 = new FTResponseResource();
			
			// The stored value is "name.ext". The hash becomes an absolute path in the files
			// directory without the extension, and the extension is kept apart. Example: "img.jpg"
			// gives the hash <files>/img and the extension "jpg".
			source3.setHash(new File(Globals.directoryFiles(), FilenameUtils.removeExtension(source.getAsString("resourceHash"))).getAbsolutePath());
			source3.setExtension(FilenameUtils.getExtension(source.getAsString("resourceHash")));
			source3.setPixelWidth(source.getAsInteger("resourceWidth"));
			source3.setPixelHeight(source.getAsInteger("resourceHeight"));
			
			// The download is then started if the file is missing, and the container shows loading
			// while the file name is in _resourcesDownloading; the RequestResource completion
			// clears that flag.
			containerMessage.getMessage().setResource(source3);
			
			// download file
			downloadMessageResource(source3);
			
			// loading
			containerMessage.setIsLoading(_resourcesDownloading.contains(FilenameUtils.getName(containerMessage.getMessage().getResource().getHash())));
		}
		
		// container static
		containerMessage.setTitle(containerMessage.getIdentifier());
		
		// load user
		containerMessage.setUser(new ContainerLogin());
		// The sender is loaded by user id into a ContainerLogin; canSelectContainer later reads
		// its confirmed flag and role from it.
		containerMessage.getUser().setUserId(containerMessage.getMessage().getUserId());
		loadContainerAll(containerMessage.getUser());
	}
	
	/**
	 * Inserts or updates a server message in Messages, computes its read flag and keeps its
	 * Timeline row current. An existing row is reused, so columns not written here keep their
	 * stored values. It always returns true.
	 */
	private boolean saveMessage(RequestMessage.ResponseMessage source) {
		// exists in database
		ArrayList<ContentValues> data = _database.select("Messages", "identifier=" + sqlQuote(source.getIdentifier()));
		// A message with no row yet starts from an empty ContentValues.
		ContentValues destination = (data.size() > 0) ? data.get(0) : new ContentValues();
		
		// save
		destination.put("id", source.getMessageId());
		destination.put("identifier", source.getIdentifier());
		destination.put("userId", source.getUserId());
		// An empty target is stored as null, which is how feed posts are recognized elsewhere.
		destination.put("targetIdentifier", (source.getTargetIdentifier() == null) || (source.getTargetIdentifier().length() <= 0) ? null : source.getTargetIdentifier());
		destination.put("senderRoleId", source.getSenderRoleId());
		destination.put("receiverRoleId", source.getReceiverRoleId());
		destination.put("createdOn", source.getCreatedOn());
		destination.put("visibleFrom", source.getVisibleFrom());
		destination.put("text", (source.getText() == null) ? null : source.getText());
		
		// Optional columns are cleared first so a re-saved message that has lost its data or
		// resource does not keep old values.
		destination.putNull("data");
		destination.putNull("resourceHash");
		destination.putNull("resourceWidth");
		destination.putNull("resourceHeight");
		
		if (source.getData() != null) {
			Gson gson = new Gson();
			String data2 = gson.toJson(source.getData());
		
			if (data2 != null)
				destination.put("data", data2);
		}
		
		if (source.getResource() != null) {
			// The stored name is the hash's base name plus extension. Example: hash "/x/img" with
			// extension "jpg" is stored as "img.jpg", the form updateMessage splits again.
			destination.put("resourceHash", FilenameUtils.getBaseName(source.getResource().getHash()) + "." + source.getResource().getExtension());
			destination.put("resourceWidth", source.getResource().getPixelWidth());
			destination.put("resourceHeight", source.getResource().getPixelHeight());
			
			// download resource
			downloadMessageResource(source.getResource());
		}

		// The read flag is rebuilt from scratch on each save. A message counts as read when the
		// current user sent it, or when it targets no one (a feed post) or someone else.
		source.setIsRead(false);
		source.setIsRead(source.getIsRead() || (source.getUserId() == _model.getUser().getUserId()));
		source.setIsRead(source.getIsRead() || (source.getTargetIdentifier() == null) || (source.getTargetIdentifier().equals(_model.getUser().getIdentifier()) == false));
		
		// check current target identifier
		if ((source.getIsRead() == false) && (source.getTargetIdentifier() != null)) {
			ContainerMessages container = null;
			
			ContainerBase topContainer = _model.getOpenedContainers().peek();
			
			if (topContainer instanceof ContainerMessages)
				container = (ContainerMessages) topContainer;
			
			if ((container == null) || (container.getTargetIdentifier() == null))
				source.setIsRead(false);
			else {
				// Matches messages posted into the open container's own target, such as comments
				// on the item it shows.
				source.setIsRead(false || (container != null && (source.getTargetIdentifier().equals(container.getTargetIdentifier()))));
				
				// match chat by the sender's identifier
				if (source.getIsRead() == false) {
					// A message to the current user targets the current user's identifier, so the
					// open chat is matched by looking up the sender's identifier instead.
					ArrayList<ContentValues> userData = _database.select(
							"Users", 
							"id=" + source.getUserId(), 
							new String[] { "identifier" });
					
					if (userData.size() > 0) {
						String userIdentifier = userData.get(0).getAsString("identifier");
						
						source.setIsRead(false);
						source.setIsRead(false || (container.getTargetIdentifier().equals(userIdentifier)));
					}
				}
			}
		}
		
		// The computed flag replaces any stored one, so a re-synced message can return to unread
		// unless one of the rules above holds.
		destination.put("isRead", source.getIsRead());

		// insert
		_database.save("Messages", destination, "identifier=" + sqlQuote(source.getIdentifier())); 

		// handle timeline
		_database.remove("Timeline", "identifier=" + sqlQuote(source.getIdentifier()));
		
		// The old Timeline row is removed first and a new one added only for receiverRoleId 3
		// (feed posts), so a message that is no longer a feed post drops off the timeline.
		if (source.getReceiverRoleId() == 3) {
			ContentValues timeObject = new ContentValues();
			timeObject.put("identifier", source.getIdentifier());
			timeObject.put("dateShow", source.getVisibleFrom());
			timeObject.put("containerClass", ContainerMessage.class.getSimpleName());
			// The class names stored with the row identify the container type and this handler for
			// each timeline entry.
			timeObject.put("delegate", this.getClass().getSimpleName());
			
			_database.save("Timeline", timeObject);
		}
		
		// result
		return true;
	}
	
	/**
	 * Makes sure a message resource exists locally. It returns early when the hash is null, the
	 * file is already being downloaded, already on disk, or can be copied from bundled assets;
	 * otherwise it enqueues a RequestResource.
	 */
	private void downloadMessageResource(FTResponseResource source) {
		// validate
		if (source == null)
			return;
		if (source.getHash() == null)
			return;
		
		// hash
		File destination = new File(Globals.directoryFiles(), FilenameUtils.getBaseName(source.getHash()));

		// downloading
		if (_resourcesDownloading.contains(destination.getName()))
			return;
		
		// exists
		if (destination.exists())
			return;
		
		// assets
		if (Globals.copyAssetToFile(destination, this.getContext()))
			return;
		
		// request
		if ((destination.exists() == false) && (_resourcesDownloading.contains(destination.getName()) == false)) {
			// The name is recorded before the request is enqueued and removed when the completed
			// request is handled.
			_resourcesDownloading.add(destination.getName());
			
			RequestResource request = new RequestResource();
			// Registering as listener lets the completion handler recognize this request through
			// isListener.
			request.addPropertyChangeListener(this);
			// The request names the file with its extension, while the local download path has
			// none.
			request.setHashWithExtension(FilenameUtils.getBaseName(source.getHash()) + "." + source.getExtension());
			request.setDownloadPath(destination);

			_model.getRequests().add(request);
		}
	}
	

	/*
	 * Load sync
	 */
	
	private boolean syncMessagesIgnoringTimeout(boolean ignoreTimeout) {
		// validate
		if (_syncRunning)
			return false;
		// Starts a sync and returns true, or returns false when a sync is already running, the
		// user is not authenticated, or the interval has not yet passed.
		if (_model.getUser().getIsAuthenticated() == false)
			return false;
		// The interval is 30 seconds, or 15 when a messages container is on top. Example: last
		// sync at 1000 and now 1020 gives 20, so a timed sync is skipped on the timeline but runs
		// while a chat is open.
		if (ignoreTimeout == false) {
			// timeout
			int syncInterval = 30;
			
			if (_model.getOpenedContainers().peek() instanceof ContainerMessages)
				syncInterval = 15;
			
			if (((int) (new Date().getTime() / 1000)) - _syncLastSyncTimestamp < syncInterval)
				return false;
		}
		
		// syncing
		_syncRunning = true;
		// The loading indicators are switched on before the request is enqueued.
		updateTimelineAndMessages();
		
		// request
		RequestMessages request = new RequestMessages();
		
		String value = baseHandlerSettingsLoad(SettingsKeyLastTimestamp);
		// Without a stored timestamp 0 is sent, which asks for the full history.
		request.setTimestamp(value != null ? Integer.valueOf(value) : 0);
		
		_model.getRequests().add(request);
		
		// continue
		return true;
	}
	
	
	/*
	 * Messages
	 */
	
	private void updateContainer(ContainerBase container) {
		// validate
		if (container.getIdentifier() == null)
			return;
		
		// update fields
		container.setCommentsCount(this._database.rowCount("Messages", "targetIdentifier=" + sqlQuote(container.getIdentifier()) + " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000)));
	}
	
	/**
	 * Wraps a value in single quotes and doubles any embedded quote, as SQL requires; for example
	 * O'Neil becomes 'O''Neil'. String.valueOf turns null into the text null, so it becomes
	 * 'null'.
	 */
	private static String sqlQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}
	
	/**
	 * Copies _syncRunning into the loading state of every visible messages and timeline container;
	 * it is called each time the flag changes.
	 */
	private void updateTimelineAndMessages() {
		// messages
		for (ContainerMessages containerMessages : this.<ContainerMessages> getVisibleContainersOfClass(ContainerMessages.class))
			containerMessages.setIsLoading(_syncRunning);
		for (ContainerTimeline containeTimeline : this.<ContainerTimeline> getVisibleContainersOfClass(ContainerTimeline.class))
			containeTimeline.setIsLoading(_syncRunning);
	}
	
	/**
	 * A timeline only reflects the sync state here; its entries come from the Timeline rows kept
	 * by saveMessage.
	 */
	private void loadTimeline(ContainerTimeline container) {
		container.setIsLoading(_syncRunning);
	}

	/**
	 * Nothing to release, because loadTimeline only sets the loading flag.
	 */
	private void unloadTimeline(ContainerTimeline container) {
	}
	
	/**
	 * Builds the inbox with one entry per conversation partner, newest conversation first, behind
	 * the info entry and, optionally, the concierge. The annotation silences Android lint's
	 * suggestion to replace the HashMap with integer keys.
	 */
	@SuppressLint("UseSparseArrays")
	private void loadInbox(ContainerInbox container) {
		// validate
		if (_model.getUser().getIsAuthenticated() == false)
			return;
		
		// load user
		ArrayList<ContentValues> dataSource = new ArrayList<ContentValues>();
		// The condition is shared by both queries. The search term has its quotes doubled for the
		// LIKE pattern; a % or _ in the term still acts as a LIKE wildcard.
		String whereClause = "visibleFrom < " + String.valueOf(new Date().getTime() / 1000);
		
		// search term
		if (container.getSearchTerm() != null)
			whereClause += " AND text LIKE '%" + container.getSearchTerm().replace("'", "''") + "%'";
		
		// Received messages: each row already holds the partner as its sender's userId.
		// Notifications (senderRoleId 4) are left out.
		for (ContentValues source1 : _database.select(
				"Messages", 
				"targetIdentifier=" + sqlQuote(_model.getUser().getIdentifier()) + " AND " + whereClause, 
				new String[] { "userId", "visibleFrom", "isRead", "senderRoleId" })) {
			if (source1.getAsInteger("senderRoleId") == 4)
				continue;
				
			dataSource.add(source1);
		}
		
		// Sent messages: the partner is the target, mapped to its user id through Users. Feed
		// posts (null target or receiverRoleId 3) and recipients missing from Users are skipped.
		for (ContentValues source1 : _database.select(
				"Messages", 
				"userId=" + _model.getUser().getUserId() + " AND " + whereClause, 
				new String[] { "targetIdentifier", "visibleFrom", "receiverRoleId" })) {
			if (source1.getAsString("targetIdentifier") == null)
				continue;
			if (source1.getAsInteger("receiverRoleId") == 3)
				continue;
			
			ArrayList<ContentValues> dataSource2 = _database.select("Users", "identifier=" + sqlQuote(source1.getAsString("targetIdentifier")), new String[] { "id" });
			
			if (dataSource2.size() <= 0)
				continue;
			
			ContentValues destination2 = dataSource2.get(0);
			
			ContentValues destination1 = new ContentValues();
			// The row is rebuilt with the partner's id under userId, so both kinds of rows can be
			// grouped by one key.
			destination1.put("userId", destination2.getAsInteger("id"));
			destination1.put("visibleFrom", source1.getAsInteger("visibleFrom"));

			dataSource.add(destination1);
		}
		
		// reduce to one entry per user
		int currentTimestamp = ((int) (new Date().getTime() / 1000));
		// Maps each partner's user id to the latest visibleFrom among their rows. Example: user 5
		// at 100 and 250 and user 9 at 200 give {5: 250, 9: 200}, which sorts to 5, 9.
		final HashMap<Integer, Integer> destination = new HashMap<Integer, Integer>();
		
		for (ContentValues source : dataSource) {
			// remove messages in future
			if (source.getAsInteger("visibleFrom") > currentTimestamp)
				continue;
			
			Integer sourceUserId = source.getAsInteger("userId");
			Integer sourceVisibleFrom = source.getAsInteger("visibleFrom");
			
			// first entry by user
			if (destination.containsKey(sourceUserId) == false)
				destination.put(sourceUserId, sourceVisibleFrom);
			
			// latest date by entry
			else {
				if (sourceVisibleFrom > destination.get(sourceUserId)) 
					destination.put(sourceUserId, sourceVisibleFrom);
			}
		}
		
		ArrayList<Integer> dataDestination = new ArrayList<Integer>(destination.keySet());
		
		// sort by date
		Collections.sort(dataDestination, new Comparator<Integer>() {
			// Newest first: comparing value2 to value1 reverses the natural order.
			@Override
			public int compare(Integer o1, Integer o2) {
				Integer value1 = destination.get(o1);
				Integer value2 = destination.get(o2);
				
				return value2.compareTo(value1);
			}	
		});
		
		// create containers
		ArrayList<ContentContainer> containers = new ArrayList<ContentContainer>();
		
		// info container
		ContainerBase containerDashboardInfo = createContainerWithIdentifierAll("0ffb7b38-da60-4cff-bd02-270ab8a2b60b");
		
		// The info entry is added only when that identifier resolves to a container.
		if (containerDashboardInfo != null)
			containers.add(containerDashboardInfo);
		
		// concierge, added if no chat with it exists yet
		if ((_model.getUser().getIsConfirmed()) && (_database.rowCount("Users", "identifier='concierge'") > 0)) {
			// The concierge entry appears only for a confirmed user, only when a concierge row
			// exists in Users, and only when there is no conversation with it yet. It sits after
			// the info entry and before the conversations.
			ContainerUser containerConcierge = new ContainerUser();
			containerConcierge.setIdentifier("concierge");
			userBaseHandlerLoadUser(containerConcierge);
			
			boolean containsConcierge = false;
			
			for (Integer userid : dataDestination)
				if (userid == containerConcierge.getUserId())
					containsConcierge = true;
			
			if (containsConcierge == false) {
				initializeContainerAll(containerConcierge);
				containers.add(containerConcierge);
			}
		}
		
		// user
		for (Integer userid : dataDestination) {
			// Each conversation entry gets just the user id before initialization; the rest of its
			// details come from its own load.
			ContainerChatUser containerUser1 = new ContainerChatUser();
			containers.add(containerUser1);
			
			containerUser1.setUserId(userid);
			initializeContainerAll(containerUser1);
		}
		
		// result
		container.setChildren(containers);
	}

	/**
	 * Dropping the children releases the entries built in loadInbox.
	 */
	private void unloadInbox(ContainerInbox container) {
		container.setChildren(null);
	}
	
	/**
	 * Refreshes a messages container's children from the database. A ContainerNotifications
	 * switches to senderRoleId 4 with newest first; other containers show their target's messages
	 * oldest first.
	 */
	private void updateMessages(ContainerMessages container) {
		// loading
		container.setIsLoading(_syncRunning);
		
		// mode
		int senderRoleId = 0;
		boolean addSelfMessages = true;
		
		if (container instanceof ContainerNotifications) {
			senderRoleId = 4;
			addSelfMessages = false;
		}
		
		// create children
		ArrayList<ContentContainer> children = loadMessagesWithTargetIdentifierOrUserId(container.getTargetIdentifier(), 0, senderRoleId, addSelfMessages);
		// A null list (unauthenticated user or nothing to query) skips the parent wiring and sets
		// the children to null.
		if (children != null) {
			for (ContentContainer containerMessage : children) {
				containerMessage.setParent(container);
			}
		}
		
		// container
		container.setChildren(children);
		
		// update state
		updateState();
	}
	
	/**
	 * The submit command is created before the children load, and the property listener lets text
	 * and image edits re-evaluate whether submit can run.
	 */
	private void loadMessages(ContainerMessages container) {
		// create commands
		container.setCommandSubmit(new RelayCommand(container, this));
		
		// create children
		updateMessages(container);
		
		// listener
		container.addPropertyChangeListener(this);
	}

	/**
	 * Reverses loadMessages: the submit command is disposed, the listener removed and the children
	 * cleared.
	 */
	private void unloadMessages(ContainerMessages container) {
		commandDispose(container.getCommandSubmit());
		container.removePropertyChangeListener(this);
		container.getChildren().clear();
	}
	
	
	/*
	 * User
	 */
	
	private void loadUser(ContainerUser container) {
		// command
		container.setCommandChat(new RelayCommand(container, this));
		
		// count
		int count = this._database.rowCount("Messages", "userId=" + container.getUserId() + " AND isRead=0 AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000));
		// The badge counts unread, already visible messages sent by this user, whatever their
		// target.
		container.setBadgeCount(count);
	}
	
	/**
	 * Only the chat command was created in loadUser.
	 */
	private void unloadUser(ContainerUser container) {
		commandDispose(container.getCommandChat());
	}
	
	
	/*
	 * Message
	 */
	
	private void loadMessage(ContainerMessage container) {
		// data
		updateMessage(container);
		
		// commands
		container.setCommandReply(new RelayCommand(container, this));
	}
	
	/**
	 * Only the reply command was created in loadMessage.
	 */
	private void unloadMessage(ContainerMessage container) {
		commandDispose(container.getCommandReply());
	}
	
	
	/*
	 * Container handling
	 */
	
	@Override
	protected void loadContainer(ContainerBase container) {
		// super
		super.loadContainer(container);
		
		// create command
		container.setCommandComment(new RelayCommand(container, this));
		// Every container gets these five commands, whatever its type; whether each may run is
		// decided in relayCommandCanExecute.
		container.setCommandPost(new RelayCommand(container, this));
		container.setCommandStartChat(new RelayCommand(container, this));
		container.setCommandInbox(new RelayCommand(container, this));
		// The notifications command must exist before updateState(container), because that call
		// checks whether the command can run.
		container.setCommandNotifications(new RelayCommand(container, this));
		
		// load unread count
		if (container.getCommandNotifications().canExecute(null))
			updateState(container);
		
		// feed
		if (container instanceof ContainerTimeline)
			loadTimeline((ContainerTimeline) container);
		
		// inbox
		else if (container instanceof ContainerInbox)
			loadInbox((ContainerInbox) container);
		
		// messages
		else if (container instanceof ContainerMessages)
			loadMessages((ContainerMessages) container);
		
		// message
		else if (container instanceof ContainerMessage)
			loadMessage((ContainerMessage) container);
		
		// user
		else if (container instanceof ContainerUser)
			loadUser((ContainerUser) container);

		// update container
		updateContainer(container);
	}

	/**
	 * Mirrors loadContainer: the shared commands are disposed, then the per-type unload matching
	 * the type chosen when loading.
	 */
	@Override
	protected void unloadContainer(ContainerBase container) {
		// super
		super.unloadContainer(container);
		
		// command
		commandDispose(container.getCommandComment());
		commandDispose(container.getCommandPost());
		commandDispose(container.getCommandStartChat());
		commandDispose(container.getCommandInbox());
		commandDispose(container.getCommandNotifications());
		
		// feed
		if (container instanceof ContainerTimeline)
			unloadTimeline((ContainerTimeline) container);
		
		// inbox
		else if (container instanceof ContainerInbox)
			unloadInbox((ContainerInbox) container);
		
		// messages
		else if (container instanceof ContainerMessages)
			unloadMessages((ContainerMessages) container);
		
		// message
		else if (container instanceof ContainerMessage)
			unloadMessage((ContainerMessage) container);
		
		// user
		else if (container instanceof ContainerUser)
			unloadUser((ContainerUser) container);
	}

	/**
	 * Message containers are selectable when their data payload would be handled. Inside a
	 * messages list the sender must also be confirmed and have role 0, and sender roles 2 and 5
	 * are never selectable. Every other container type is selectable.
	 */
	@Override
	public boolean canSelectContainer(ContainerBase container) {
		if (container instanceof ContainerMessage) {
			// load message
			ContainerMessage containerMessage = (ContainerMessage) container;
			
			// validate message
			if (containerMessage.getMessage() != null)
				if (containerMessage.getMessage().getData() != null)
					if (handleMessageData(containerMessage.getMessage().getData(), true) == true)
						return true;
			
			// validate users for registered
			if (containerMessage.getParent() instanceof ContainerMessages) {
				// A missing sender, an unconfirmed one or one with a non-zero role makes the
				// message unselectable in a list.
				if ((containerMessage.getUser() == null) || 
				
					(containerMessage.getUser().getIsConfirmed() == false) ||
					
					(containerMessage.getUser().getRoleId() != 0))
						
					return false;
			}
			
			// messages from sender roles 2 and 5 are not selectable
			if (containerMessage.getMessage() != null)
				if ((containerMessage.getMessage().getSenderRoleId() == 2) || (containerMessage.getMessage().getSenderRoleId() == 5))
					return false;
		}
			
		// result
		return true;
	}

	/**
	 * A chat-user entry opens a chat with that user. A message first tries its data payload and
	 * otherwise opens its sender's profile. Any other type returns false.
	 */
	@Override
	public boolean selectContainer(ContainerBase container) {
		// chat user
		if (container instanceof ContainerChatUser) {
			// load user
			ContainerChatUser containerUser = (ContainerChatUser) container;

			// container
			ContainerChat containerChat = new ContainerChat();
			// The chat is addressed by the partner's identifier and keeps the entry as its user.
			containerChat.setTargetIdentifier(containerUser.getIdentifier());
			containerChat.setUserChat(containerUser);
			
			// add container
			initializeContainerAll(containerChat);
			_model.getOpenedContainers().push(containerChat);
			
			// result
			return true;
		}
		
		// message
		if (container instanceof ContainerMessage) {
			// load message
			ContainerMessage containerMessage = (ContainerMessage) container;

			// data
			if (handleMessageData(containerMessage.getMessage().getData(), false) == true)
				return true;

			// user
			ContainerUser containerUser = new ContainerUser();
			// The sender is known only by user id; the user container's own load fills in the
			// rest.
			containerUser.setUserId(containerMessage.getMessage().getUserId());
			initializeContainerAll(containerUser);
			
			_model.getOpenedContainers().push(containerUser);
			
			// result
			return true;
		}
		
		// not available
		return false;
	}

	/**
	 * Only identifiers present in Messages resolve here; any other identifier returns null.
	 */
	@Override
	protected ContainerBase createContainerWithIdentifier(String identifier) {
		// exists in database
		int count = _database.rowCount("Messages", "identifier=" + sqlQuote(identifier));
		if (count == 0)
			return null;
		
		// load container
		return loadMessageWithIdentifier(identifier);
	}

	/**
	 * On resume a sync runs at once without the interval check, badges are recounted, the polling
	 * loop restarts, and a pending notification payload is acted on.
	 */
	@Override
	public void applicationDidResume() {
		// super
		super.applicationDidResume();
		
		// messages
		syncMessagesIgnoringTimeout(true);
		
		// state
		updateState();
		
		// timer
		if (_syncTimer != null)
			_syncTimer.removeCallbacksAndMessages(null);
		
		// Earlier callbacks are removed first, so only one polling loop runs.
		startSyncTimer();
		
		// notification
		SharedPreferences sharedPreferences= getContext().getSharedPreferences(Globals.sharedPreferencesKey(), Context.MODE_PRIVATE);
		// A payload stored under notificationDataKey is handled once and then removed; commit
		// writes the removal synchronously.
		String notificationData = sharedPreferences.getString(Globals.notificationDataKey(), null);
		
		if (notificationData != null) {
			Gson gson = new Gson();
			Type type = new TypeToken<HashMap<String, Object>>() { }.getType();
			HashMap<String, Object> data = gson.fromJson(notificationData, type);
			
			handleMessageData(data, false);
		
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(Globals.notificationDataKey());
			editor.commit();
		}
	}
	
	/**
	 * Schedules one tick in 5 seconds. Each tick tries a timed sync, which still obeys the 30 or
	 * 15 second interval, and then replaces the Handler and schedules the next tick. new Handler()
	 * binds to the calling thread's Looper.
	 */
	private void startSyncTimer() {
		// timer
		_syncTimer = new Handler();
		final MessagesHandler thisHandler = this;
		
		_syncTimer.postDelayed(new Runnable() {
		     public void run() {
		    	 thisHandler.syncMessagesIgnoringTimeout(false);

		    	 _syncTimer.removeCallbacksAndMessages(null);
		    	 thisHandler.startSyncTimer();
		     }
		}, 5000);
	}

	/**
	 * Pausing cancels the pending tick, so no polling happens in the background.
	 */
	@Override
	public void applicationDidPause() {
		// super
		super.applicationDidPause();
		
		// timer
		_syncTimer.removeCallbacksAndMessages(null);
		// The reference is cleared; applicationDidResume creates a new one through startSyncTimer.
		_syncTimer = null;
	}

	/*
	 * Notifications
	 */
	
	@Override
	public void didReceiveRemoteNotification(HashMap<String, Object> data) {
		// super
		super.didReceiveRemoteNotification(data);
		
		// ignore timeout
		_syncLastSyncTimestamp = 0;
		// With the last sync time reset, the timed path passes the interval check at once, though
		// a sync already running still blocks it.
		syncMessagesIgnoringTimeout(false);
	}

	
	/*
	 * RelayCommand methods
	 */
	
	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		// super
		boolean result = super.relayCommandCanExecute(command, parameter);
		// Each command is bound to its container, so the container is read back from the command.
		// The super result is returned only when no rule here decides.
		ContainerBase container = (ContainerBase) command.getObject();

		// comment
		if (command == container.getCommandComment()) {
			if (container instanceof ContainerSession)
				return true;
			if (container instanceof ContainerMessage) {
				ContainerMessage containerMessage = (ContainerMessage) container;
				
				if (containerMessage.getMessage().getReceiverRoleId() == 3)
					return true;
			}
				
			return false;
		}
		
		// post
		if (command == container.getCommandPost()) {
			// Post is allowed unless the top container is a messages container with no target.
			// Example: on top of a chat it is allowed; on top of the feed composer (null target)
			// it is refused.
			boolean correctContainer = _model.getOpenedContainers().peek() instanceof ContainerMessages;
			boolean correctTarget = false;
			
			if (correctContainer)
				 correctTarget = ((ContainerMessages) _model.getOpenedContainers().peek()).getTargetIdentifier() != null;
			
			return (correctContainer == false) || (correctTarget == true);
		}
		
		// start chat
		if (command == container.getCommandStartChat()) {
			// registration required
			if (_model.getUser().getIsConfirmed() == false)
				return false;

			// user selection for a new chat already opened from inbox
			if ((_model.getOpenedContainers().size() > 1) && 
				(_model.getOpenedContainers().peek() instanceof ContainerUsers) && 
				(_model.getOpenedContainers().get(_model.getOpenedContainers().size() - 2) instanceof ContainerInbox))
				return false;
					
			return true;
		}

		// inbox
		if (command == container.getCommandInbox()) {
			// The inbox command is off while the inbox is already on top.
			if (_model.getOpenedContainers().peek() instanceof ContainerInbox)
				return false;
			
			return true;
		}
				
		// notifications
		if (command == container.getCommandNotifications()) {
			// load container
			if (!_model.getOpenedContainers().contains(container))
				return false;
			
			// limit
			if (_model.getOpenedContainers().indexOf(container) > 1)
				return false;
			
			// proper container
			if (_model.getOpenedContainers().indexOf(container) == 1) {
				// Only the first two positions of the opened list can open notifications, and the
				// second only when it is a timeline, dashboard or inbox.
				if ((container instanceof ContainerTimeline == false) && 
					(container instanceof ContainerDashboard == false) && 
					(container instanceof ContainerInbox == false))
					return false;
			}
			
			// result
			return true;
		}

		// messages
		if (container instanceof ContainerMessages) {
			ContainerMessages containerMessages = (ContainerMessages) container;

			// submit
			if (command == containerMessages.getCommandSubmit()) {
				// Submit needs an image or non-empty text; the text and image listeners re-trigger
				// this check on every edit.
				if ((containerMessages.getImage() == null) && ((containerMessages.getText() == null) || (containerMessages.getText().length() <= 0)))
					return false;
			
				return true;
			}
		}
		
		// user
		else if (container instanceof ContainerUser) {
			ContainerUser containerUser = (ContainerUser) container;
			
			// start chat
			if (command == containerUser.getCommandChat()) {
				// Both the selected user and the current user must be confirmed before a chat can
				// start.
				if (containerUser.getIsConfirmed() == false)
					return false;
				
				if (containerUser.getIsConfirmed() == false)
					return false;
				
				if (_model.getUser().getIsConfirmed() == false)
					return false;
				
				return true;
			}
		}
		
		// message
		else if (container instanceof ContainerMessage) {
			if (command == ((ContainerMessage) container).getCommandReply())
				return false; // reply is disabled
		}
		
		// result
		return result;
	}

	@Override
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		// super
		super.relayCommandExecute(command, parameter);
		ContainerBase container = (ContainerBase) command.getObject();
		
		// comment
		if (command == container.getCommandComment()) {
			// create
			ContainerComments containerComments = new ContainerComments();
			// The comments container lists messages whose target is this container's identifier.
			containerComments.setTargetIdentifier(container.getIdentifier());
			initializeContainerAll(containerComments);
			
			_model.getOpenedContainers().push(containerComments);
		}
		
		// post
		else if (command == container.getCommandPost()) {
			// The messages container is shown, then a String parameter sets its target and a File
			// parameter attaches an image.
			ContainerMessages messages = (ContainerMessages) this.showContainerWithClass(ContainerMessages.class);
			
			if (parameter instanceof String)
				messages.setTargetIdentifier((String) parameter);
			else if (parameter instanceof File)
				messages.setImage((File) parameter);
		}
		
		// start chat
		else if (command == container.getCommandStartChat()) {
			// create
			this.showContainerWithClass(ContainerInbox.class);
			
			ContainerUsers users = new ContainerUsers();
			// The users list is opened in new-chat mode.
			users.setForNewChat(true);
			
			// The inbox is shown first so the users picker sits directly above it, the arrangement
			// that makes canExecute switch start chat off while the picker is open.
			_model.getOpenedContainers().push(initializeContainerAll(users));
		}

		// inbox
		else if (command == container.getCommandInbox()) {
			// home
			if (container.getCommandHome() != null)
				container.getCommandHome().execute(null);
								
			// create
			this.showContainerWithClass(ContainerInbox.class);
		}

		// notifications
		else if (command == container.getCommandNotifications()) {
			// create
			this.showContainerWithClass(ContainerNotifications.class);
		}
		
		// messages
		else if (container instanceof ContainerMessages) {
			ContainerMessages containerMessages = (ContainerMessages) container;
				
			// submit
			if (command == containerMessages.getCommandSubmit()) {
				// message
				RequestMessage.ResponseMessage message = (new RequestMessage()).new ResponseMessage();
				
				// A new message gets a locally created GUID and becomes visible at its creation
				// second.
				message.setIdentifier(createGUID());
				message.setCreatedOn((int) (new Date().getTime() / 1000));
				message.setVisibleFrom(message.getCreatedOn());
				message.setTargetIdentifier(containerMessages.getTargetIdentifier());
				message.setUserId(_model.getUser().getUserId());
				message.setText(containerMessages.getText());
				message.setSenderRoleId(0);
				message.setReceiverRoleId(0);
				
				// Without a target the message is a feed post, marked with receiverRoleId 3.
				if (message.getTargetIdentifier() == null)
					message.setReceiverRoleId(3);
				
				if (containerMessages.getImage() != null) {
					// The image is saved and its absolute path becomes the temporary hash, which
					// the upload request reads back as its file.
					saveImage(containerMessages.getImage());
					
					FTResponseResource resource = new FTResponseResource();
					resource.setHash(containerMessages.getImage().getAbsolutePath());
					
					message.setResource(resource);
				}
				
				// request
				if (message.getResource() != null) {
					// link
					RequestResourceUpload request = new RequestResourceUpload();
					// With an image, the upload goes first and the message travels as context; the
					// RequestMessage is sent only after the upload completes.
					request.setUploadPath(new File(message.getResource().getHash()));
					request.setContext(message);
					request.addPropertyChangeListener(this);
					
					// add
					_model.getRequests().add(request);
				} else {
				
					// link
					RequestMessage request = new RequestMessage();
					request.setMessage(message);
				
					// add
					_model.getRequests().add(request);
				}
				
				// Posting reuses the sync flag, so a sync cannot start until the post completes.
				_syncRunning = true;
				updateTimelineAndMessages();
			}
		}
		
		// user
		else if (container instanceof ContainerUser) {
			// user
			ContainerUser containerUser = (ContainerUser) container;
			
			// start chat
			if (command == containerUser.getCommandChat()) {
				// create container
				ContainerChat containerChat = new ContainerChat();
				containerChat.setTargetIdentifier(containerUser.getIdentifier());
				containerChat.setUserChat(containerUser);
				
				// create
				initializeContainerAll(containerChat);
				_model.getOpenedContainers().push(containerChat);
			}
		}
		
		// message
		else if (container instanceof ContainerMessage) {
			if (command == ((ContainerMessage) container).getCommandReply()) {
				// load message
				ContainerMessage containerMessage = (ContainerMessage) container;

				// user
				ContainerUser containerUser = new ContainerUser();
				// The reply goes to the sender, whose identifier is looked up from the user id.
				containerUser.setUserId(containerMessage.getMessage().getUserId());
				userBaseHandlerLoadUser(containerUser);
				
				// container
				ContainerChat containerChat = new ContainerChat();
				containerChat.setTargetIdentifier(containerUser.getIdentifier());
				containerChat.setUserChat(containerUser);
				
				// add container
				initializeContainerAll(containerChat);
				_model.getOpenedContainers().push(containerChat);
			}
		}
	}
	
	
	/*
	 * ObservableCollection methods
	 */
	
	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object value) {
		// super
		super.observableCollectionDidAddObject(collection, value);
		
		// completed requests
		if (collection == _model.getCompletedRequests()) {
			// post
			if (value instanceof RequestMessage) {
				// remove
				collection.remove(value);
				
				// request
				RequestMessage request = (RequestMessage) value;
				
				// container
				ArrayList<ContainerMessages> containers = getVisibleContainersOfClass(ContainerMessages.class);
				
				// response
				if (request.getResponse() instanceof RequestMessage.ResponseMessage) {
					// The server's copy is stored first, so the containers loaded below read the
					// saved row.
					RequestMessage.ResponseMessage response = (RequestMessage.ResponseMessage) request.getResponse();
					
					// store
					saveMessage(response);
					
					// target identifier
					boolean feed = response.getTargetIdentifier() == null;
									
					// containers
					if (feed == false)
						for (ContainerMessages container : containers) {
							// Each visible chat for that target gets the message appended, and its
							// composer text and image are cleared.
							if (response.getTargetIdentifier().equals(container.getTargetIdentifier())) {
								// create message
								ContainerMessage containerMessage = loadMessageWithIdentifier(response.getIdentifier());
								
								// reassign
								container.getChildren().add(containerMessage);
								// The child list was changed in place, so a change notification is
								// raised by hand.
								container.notify("children");
								
								// text reassign
								container.setText(null);
								container.setImage(null);
							}
						}
					
					// feed messages
					else {
						// feed - show only if top container
						ContainerBase currentContainer = _model.getOpenedContainers().peek();
						
						// pop chat for feed and if available
						if (currentContainer instanceof ContainerMessages) {
							// For a feed post, a feed composer on top (null target) is closed and
							// the timeline is shown.
							ContainerMessages currentMessagesContainer = (ContainerMessages) currentContainer;
							
							if (feed && currentMessagesContainer.getTargetIdentifier() == null)
								_model.getOpenedContainers().pop();
						}
						
						if (feed)
							showContainerWithClass(ContainerTimeline.class);
					}
				}
				
				// sync
				_syncRunning = false;
				// Completing a post ends the shared flag, letting the next sync start.
				updateTimelineAndMessages();
			}
			
			// messages
			else if (value instanceof RequestMessages) {
				// remove
				collection.remove(value);
				
				// containers
				ArrayList<ContainerBase> containers = getVisibleContainersOfClass(ContainerBase.class);
				
				// containers with messages
				RequestMessages request = (RequestMessages) value;
				
				// Responses of another type apply nothing and save no timestamp; only the flag is
				// reset.
				if (request.getResponse() instanceof RequestMessages.ResponseMessages) {
					// response
					RequestMessages.ResponseMessages response = (RequestMessages.ResponseMessages) request.getResponse();
					
					// users
					if ((response.getUsers() != null) && (response.getUsers().size() > 0)) {
						_database.beginTransaction();
						
						for (RequestUser.ResponseUser user : response.getUsers()) {
							// The current user is not stored among other users.
							if (user.getUserId() == _model.getUser().getUserId())
								continue;
							
							ContainerUser container = new ContainerUser();
							userBaseHandlerCopyUser(user, container);
							userBaseHandlerSaveUser(container);
						}
						
						_database.endTransaction();
					}
					
					// messages
					if ((response.getMessages() != null) && (response.getMessages().size() > 0)) {
						_database.beginTransaction();
						
						for (RequestMessage.ResponseMessage source : response.getMessages()) {
							// Deleted messages lose both their Messages row and their Timeline
							// row.
							if (source.getIsDeleted()) {
								_database.remove("Messages", "identifier=" + sqlQuote(source.getIdentifier()));
								_database.remove("Timeline", "identifier=" + sqlQuote(source.getIdentifier()));
								
								continue;
							}
							
							saveMessage(source);
						}
						
						_database.endTransaction();
						
						// synced containers
						ArrayList<String> syncedIdentifiers = new ArrayList<String>();
						
						// A second pass refreshes visible containers. syncedIdentifiers makes sure
						// each identifier is refreshed at most once per response, even when many
						// messages share a target.
						for (RequestMessage.ResponseMessage source : response.getMessages()) {
							if (source.getIsDeleted() == true)
								continue;
							if (source.getTargetIdentifier() == null)
								continue;
							
							for (ContainerBase container : containers) {
								// feed & chats
								if ((container.getIdentifier() != null) && (source.getTargetIdentifier().equals(container.getIdentifier()) == true) && (syncedIdentifiers.contains(container.getIdentifier()) == false)) {
									// Containers whose identifier is the message's target, such as
									// an item with comments, get their comment count recomputed.
									updateContainer(container);
									
									syncedIdentifiers.add(container.getIdentifier());
								}
								
								// messages
								if (container instanceof ContainerMessages == false)
									continue;
								
								ContainerMessages containerMessages = (ContainerMessages) container;
								
								// target & already synced
								if ((containerMessages.getTargetIdentifier() == null) || (syncedIdentifiers.contains(containerMessages.getTargetIdentifier()) == true))
									continue;
								
								// not contained
								boolean contained = false;
								
								// A message already among the children needs no reload.
								for (ContentContainer child : containerMessages.getChildren())
									if (child.getIdentifier().equals(source.getIdentifier()) == true)
										contained = true;
								
								if (contained == false) {
									// user chats
									if (source.getTargetIdentifier().equals(_model.getUser().getIdentifier()) == true) {
										// target identifier part of controller
										ArrayList<ContentValues> data = _database.select("Users", "id=" + source.getUserId(), new String[] { "identifier" });
										
										// For a message to the current user, the chat to refresh
										// is the one targeting the sender.
										if ((data.size() > 0) && (containerMessages.getTargetIdentifier().equals(data.get(0).getAsString("identifier")) == true)) {
											updateMessages(containerMessages);
											
											syncedIdentifiers.add(containerMessages.getTargetIdentifier());
										}
									} else if (source.getTargetIdentifier().equals(containerMessages.getTargetIdentifier()) == true) {
										updateMessages(containerMessages);
										
										syncedIdentifiers.add(containerMessages.getTargetIdentifier());
									}
								}
							}
						}
						
						// update state
						updateState();
					}
					
					// save timestamp
					baseHandlerSettingsSave(SettingsKeyLastTimestamp, String.valueOf(response.getTimestamp()));
					// The saved server timestamp and the local sync time advance only after a
					// response of the expected type.
					_syncLastSyncTimestamp = ((int) (new Date().getTime() / 1000));
				}
				
				// sync
				_syncRunning = false;
				updateTimelineAndMessages();
			}
			
			//  resource
			else if (value instanceof RequestResource) {
				// request
				RequestResource request = (RequestResource) value;
				
				// Requests this handler did not register on belong to another listener and are
				// left in the collection.
				if (request.isListener(this) == false)
					return;
				
				// remove
				collection.remove(value);
				
				// system
				_resourcesDownloading.remove(request.getDownloadPath().getName());

				// file
				if ((request.getResponse() != null) && (request.getResponse().getStatusCode() == 0)) {
					// Visible messages whose resource path ends with the downloaded file name stop
					// showing loading.
					for (ContainerMessage container : this.<ContainerMessage> getVisibleContainersOfClass(ContainerMessage.class)) {
						if ((container.getMessage() != null) && (container.getMessage().getResource() != null) && (container.getMessage().getResource().getHash().endsWith(request.getDownloadPath().getName()))) {
							container.setIsLoading(false);
						}
					}
				}
			}
			
			// upload resource
			else if (value instanceof RequestResourceUpload) {
				// request
				final RequestResourceUpload request = (RequestResourceUpload) value;
				
				// As with downloads, only uploads this handler registered on are handled here.
				if (request.isListener(this) == false)
					return;
				
				// cleanup
				collection.remove(value);
				
				// A response of the resource type means the upload succeeded; the server's
				// resource replaces the local path in the message.
				if (request.getResponse() instanceof FTResponseResource) {
					if (request.getContext() instanceof RequestMessage.ResponseMessage) {
						RequestMessage.ResponseMessage context = (RequestMessage.ResponseMessage) request.getContext();
						
						context.setResource((FTResponseResource) request.getResponse());
						
						// check resource name
						File newFile = new File(Globals.directoryFiles(), context.getResource().getHash());
						
						// When a file with the server's name already exists, the local upload copy
						// is deleted; otherwise it is renamed to the server's bare hash, the name
						// later loads look for.
						if (newFile.exists()) 
							request.getUploadPath().delete();
						else
							request.getUploadPath().renameTo(newFile);
						
						// upload data
						RequestMessage request2 = new RequestMessage();
						// Only after the upload is the message itself sent; its completion resets
						// the sync flag.
						request2.setMessage(context);
						
						// add
						_model.getRequests().add(request2);
					}
				} else {
					// On a failed upload the message is not sent, a toast is shown and the flag is
					// cleared here instead.
					Toast.makeText(getContext(), R.string.GeneralServerNotAvailable, Toast.LENGTH_LONG).show();
					
					_syncRunning = false;
					updateTimelineAndMessages();
				}
			}
		}
	}
	
	
	/*
	 * PropertyChangeListener methods
	 */
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// super
		super.propertyChange(evt);
		
		// validate
		if (_model == null)
			return;
		
		// user
		if (evt.getSource() == _model.getUser()) {
			// authenticated
			if (evt.getPropertyName().equals("isAuthenticated")) {
				// An authentication change resets the saved timestamp and syncs at once, so the
				// new user's full history is fetched.
				baseHandlerSettingsSave(MessagesHandler.SettingsKeyLastTimestamp, "0");
				syncMessagesIgnoringTimeout(true);
				
				// update state
				updateState();
			}
		}
		
		// Message container
		else if (evt.getSource() instanceof ContainerMessages) {
			// load message
			ContainerMessages containerMessages = (ContainerMessages) evt.getSource();
				
			// text
			if (evt.getPropertyName().equals("text")) {
				((RelayCommand) containerMessages.getCommandSubmit()).trigerCanExecuteChanged();
			}
			
			// image
			else if (evt.getPropertyName().equals("image")) {
				((RelayCommand) containerMessages.getCommandSubmit()).trigerCanExecuteChanged();
			}
		}
	}
}
