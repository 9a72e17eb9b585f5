/*
 * Gives containers share commands, builds and starts an Android share chooser, and keeps a
 * per-identifier share count in the local "Shares" table. The constructor subscribes to user
 * property changes and to completed requests, and dispose removes both subscriptions. A local
 * share increments the row and refreshes visible containers with that identifier. synchronize
 * queues one RequestShares when the user is authenticated; it is triggered by a change to
 * "isAuthenticated" and 500 ms after a resume. When that request completes, the table is replaced
 * with the returned counts. updateContainer copies the stored count onto a container, both on load
 * and after each change.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.webkit.MimeTypeMap;

import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerMomentsShare;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerTimelineBase;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestAction;
import com.alsator.p865.valueObjects.RequestShares;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class SocialHandler extends BaseHandler {

	public SocialHandler() {
		super();
		
		// These subscriptions make propertyChange and observableCollectionDidAddObject fire;
		// dispose must remove them in the same pairs.
		_model.getUser().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}

	@Override
	public void dispose() {
		_model.getUser().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);
		
		super.dispose();
	}
	
	private void shareContainer(ContainerBase container) {
		// The share action is recorded and the local count incremented before any intent is built,
		// so these happen even if the chooser is never shown.
		_model.getUser().getCommandAction().execute(new RequestAction(1003, container.getIdentifier(), null));
		saveShare(container.getIdentifier());
		
		// Verify sharing data
		String sharingLink = null;
		File file = null;
		String fileExtension = null;
		String sharingText = null;
		
		// The payload depends on the type: a moments share gives an image plus share text,
		// speakers and sessions give text only, websites give a link, PDFs give a file, and
		// timeline items give their text.
		if (container instanceof ContainerMomentsShare) {
			file = ((ContainerMomentsShare) container).getImage();
			
			if (container.getSharingTextTwitter() != null) {
				sharingText = container.getSharingTextTwitter();
			}
		} else if (container instanceof ContainerSpeaker || container instanceof ContainerSession) {
			if (container.getSharingTextTwitter() != null) {
				sharingText = container.getSharingTextTwitter();
			}
		} else if (container instanceof ContainerWebsite) {
			ContainerWebsite containerTyped = (ContainerWebsite)container;

			if (containerTyped.getPath() != null) {
				sharingLink = containerTyped.getPath();
			}
		} else if (container instanceof ContainerPDF) {
			ContainerPDF containerTyped = (ContainerPDF)container;

			if (containerTyped.getFilePathPDF() != null) {
				file = new File(containerTyped.getFilePathPDF());
				fileExtension = "pdf";
			}
		} else if (container instanceof ContainerTimelineBase) {
			String sharingText2 = null;
			if (container instanceof ContainerMessage) {
				ContainerMessage containerTimeline = (ContainerMessage)container;
				sharingText2 = containerTimeline.getMessage().getText();
				if (containerTimeline.getMessage().getResource() != null) {
					// The resource hash is used directly as a file path. If that file does not
					// exist, no file is attached.
					file = new File(containerTimeline.getMessage().getResource().getHash());
				}
			} else {
				ContainerTimelineBase containerTimeline = (ContainerTimelineBase)container;
				sharingText2 = containerTimeline.getTimelineText();
			}

			if (container.getSharingTextTwitter() != null) {
				// The share text is appended after a space. For example, message "Hello" with
				// share text "#tag" gives "Hello #tag"; an empty message gives just "#tag".
				sharingText2 = (sharingText2 != null && sharingText2.length() != 0 ? sharingText2 + " " : "") + container.getSharingTextTwitter();
			}
			
			if (sharingText2 != null) {
				// Html.fromHtml strips markup and entities so the receiving app gets plain text.
				sharingText = Html.fromHtml(sharingText2).toString();
			}
		}
		
		// Send sharing intent
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(android.content.Intent.ACTION_SEND);
		// An existing file takes precedence over a link. A missing file falls through to the link
		// or plain-text branches.
		if (file != null && file.exists() == true) {
			// Create new temporary file for sharing
			String fileName = file.getName();
			// A name without an extension gets the known one, or "jpg" by default. For example, a
			// message resource "abc" becomes "abc.jpg" and a PDF "doc" becomes "doc.pdf".
			if (FilenameUtils.getExtension(file.getName()) == null || FilenameUtils.getExtension(file.getName()).isEmpty()) {
				if (fileExtension == null) {
					fileExtension = "jpg";
				}
				fileName = file.getName() + "." + fileExtension;
			} else {
				fileExtension = FilenameUtils.getExtension(file.getName());
			}
			
			// The copy into the cache directory has the adjusted name that the MIME type and
			// receiving app will see. The copy is skipped when the source is already that file.
			File file2 = new File(Globals.directoryCache(), fileName);
			if (file2.getAbsolutePath().equals(file.getAbsolutePath()) == false) {
				Globals.copy(file, file2);
			}

			// If the copy failed, the method returns without showing a chooser.
			if (file2.exists() == false) {
				return;
			}

			switch(fileExtension.toLowerCase()) {
				case "jpeg":
				case "jpg":
					sharingIntent.setType("image/jpeg");
					break;
				
				case "pdf":
					sharingIntent.setType("application/pdf");
					break;
				
				default:
					// Other extensions are looked up in Android's MIME table, which can return
					// null for unknown ones.
					sharingIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase()));
					break;
			}
			
			// The content URI is built for the authority "<package>.provider", and read permission
			// is granted to the app that receives the intent.
			sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file2));
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else if (sharingLink != null) {
			sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingLink);
			sharingIntent.setType("text/plain");
		}
		
		if (sharingText != null) {
			// Text is added only when no link was set, so a website link is never replaced by
			// share text.
			if (sharingIntent.getStringExtra(Intent.EXTRA_TEXT) == null) {
				sharingIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
				sharingIntent.setType("text/plain");
			}
		}
		
		getContext().startActivity(Intent.createChooser(sharingIntent, getContext().getResources().getText(R.string.ContainerShareChooserText)));
	}
	
	private Intent getFirstIntentForAppIdentifiers(String... appIdentifiers) {
		Intent emptySendIntent = new Intent();
        emptySendIntent.setType("text/plain");

        final List<ResolveInfo> matches = getContext().getPackageManager().queryIntentActivities(emptySendIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for (String appIdentifier : appIdentifiers) {
			for (final ResolveInfo info : matches) {
				String packageName = info.activityInfo.packageName;
				if (packageName != null && packageName.startsWith(appIdentifier) == true) {
					emptySendIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					return emptySendIntent;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the row for the identifier, or starts one with count 0, then adds one and saves it
	 * under the same condition. For example, no row gives 1 and a stored 4 becomes 5.
	 */
	private void saveShare(final String containerIdentifier) {
		// Containers without an identifier are shared but not counted.
		if (containerIdentifier == null) {
			return;
		}
		
		ArrayList<ContentValues> itemsTarget = _database.select("Shares", String.format("targetIdentifier='%s'", containerIdentifier.replace("'", "''")));
		ContentValues target = null;
		
		if (itemsTarget == null || itemsTarget.size() <= 0) {
			target = new ContentValues();
			target.put("targetIdentifier", containerIdentifier);
			target.put("count", 0);
		} else {
			target = itemsTarget.get(0);
		}
		
		int newValue = target.getAsInteger("count");
		newValue += 1;
		target.put("count", newValue);
		
		_database.save("Shares", target, String.format("targetIdentifier='%s'", containerIdentifier.replace("'", "''")));
		
		// Every visible container with this identifier is refreshed, not only the one that was
		// shared.
		ArrayList<ContainerBase> containers = getVisibleContainersWithIdentifier(containerIdentifier);
		for (ContainerBase container : containers) {
			updateContainer(container);
		}
	}
	
	private void updateContainer(final ContainerBase container) {
		if (container.getIdentifier() == null) {
			return;
		}
		
		// If no row exists, the container's current count is left as it is.
		ArrayList<ContentValues> itemsTarget = _database.select("Shares", String.format("targetIdentifier='%s'", container.getIdentifier().replace("'", "''")), new String[] { "count" });
		if (itemsTarget != null && itemsTarget.size() > 0) {
			ContentValues item = itemsTarget.get(0);
			container.setSharesCount(item.getAsInteger("count"));
		}
	}
	
	private void synchronize() {
		// Signed-out users never sync. At most one RequestShares is queued at a time; a pending
		// one makes this a no-op.
		if (_model.getUser().getIsAuthenticated() == false) {
			return;
		}
		
		for (Object requestExecuting : _model.getRequests()) {
			if (requestExecuting instanceof RequestShares) {
				return;
			}
		}
		_model.getRequests().add(new RequestShares());
	}
	
	@Override
	public void loadContainer(ContainerBase container) {
		super.loadContainer(container);
		
		// Every loaded container gets a share command; relayCommandCanExecute decides whether it
		// is enabled.
		container.setCommandShare(new RelayCommand(container, this));
		if (container instanceof ContainerMomentsShare) {
			((ContainerMomentsShare) container).setCommandTwitter(new RelayCommand(container, this));
			((ContainerMomentsShare) container).setCommandFacebook(new RelayCommand(container, this));
		}
		
		// The stored count is applied as soon as the container loads, before any sync finishes.
		updateContainer(container);
	}
	
	@Override
	public void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);
		
		commandDispose(container.getCommandShare());
		if (container instanceof ContainerMomentsShare) {
			commandDispose(((ContainerMomentsShare) container).getCommandTwitter());
			commandDispose(((ContainerMomentsShare) container).getCommandFacebook());
		}
	}
	
	@Override
	public void applicationDidResume() {
		super.applicationDidResume();
		
		// The sync runs 500 ms after the resume, on the handler's thread, not inside the resume
		// call.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
		    public void run() {
		    	syncTimerEllapsed();
		    }
		}, 500);
	}
	
	private void syncTimerEllapsed() {
		synchronize();
	}
	
	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object o) {
		// Every command routed here is assumed to belong to a ContainerBase; any other object
		// fails the cast.
		ContainerBase container = (ContainerBase)command.getObject();
		
		if (command == container.getCommandShare()) {
			// Sharing is enabled only for the container on top of the opened stack.
			if (container != _model.getOpenedContainers().peek()) {
				return false;
			}
			
			if (container instanceof ContainerPDF) {
				ContainerPDF containerTyped = (ContainerPDF) container;
				// PDFs can be shared only when their file exists on disk. Websites need a path.
				// Every other type returns false here, even though shareContainer has branches for
				// them.
				return (containerTyped.getFilePathPDF() != null && new File(containerTyped.getFilePathPDF()).exists() == true);
			}
			if (container instanceof ContainerWebsite) {
				return (((ContainerWebsite) container).getPath() != null);
			}
			
			return false;
		}
		
		if (container instanceof ContainerMomentsShare) {
			ContainerMomentsShare containerTyped = (ContainerMomentsShare)container;
			
			if (command == containerTyped.getCommandTwitter()) {
				return false;
			}
			if (command == containerTyped.getCommandFacebook()) {
				return false;
			}
		}
		
		return super.relayCommandCanExecute(command, o);
	}
	
	@Override
	public void relayCommandExecute(RelayCommand command, Object o) {
		ContainerBase container = (ContainerBase)command.getObject();
		
		// Share commands are handled fully here and never passed on to super.
		if (command == container.getCommandShare()) {
			shareContainer(container);
			return;
		}
		
		if (container instanceof ContainerMomentsShare) {
			ContainerMomentsShare containerTyped = (ContainerMomentsShare)container;
			
			if (command == containerTyped.getCommandTwitter()) {
				
			}
			if (command == containerTyped.getCommandFacebook()) {
				
			}
		}
	}
	
	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
		super.observableCollectionDidAddObject(collection, object);
		
		if (collection == _model.getCompletedRequests() && object instanceof RequestShares) {
			// The request is removed from the completed list so it is processed only once.
			collection.remove(object);
			
			RequestShares requestTyped = (RequestShares)object;
			if (requestTyped.getResponse() != null && requestTyped.getResponse() instanceof RequestShares.ResponseShares) {
				RequestShares.ResponseShares response = (RequestShares.ResponseShares)requestTyped.getResponse();
				// The whole table is cleared and rebuilt from the response, so identifiers missing
				// from it lose their stored counts.
				_database.remove("Shares");
				
				for (String containerIdentifier : response.getShares().keySet()) {
					ContentValues values = new ContentValues();
					values.put("targetIdentifier", containerIdentifier);
					// Counts arrive as Double and are truncated to int; for example, 3.0 is stored
					// as 3.
					values.put("count", ((Double) response.getShares().get(containerIdentifier)).intValue());
					
					_database.save("Shares", values);
				}
				
				// Only visible containers whose identifier appears in the response are refreshed.
				// Others keep their displayed count even though their row was removed.
				ArrayList<ContainerBase> containers = getVisibleContainersOfClass(ContainerBase.class);
				for (ContainerBase container : containers) {
					if (container.getIdentifier() == null) {
						continue;
					}
					if (response.getShares().get(container.getIdentifier()) == null) {
						continue;
					}
					
					updateContainer(container);
				}
			}
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		
		// This guard runs after super, so the model is checked before the user comparison.
		if (_model == null) {
			return;
		}
		
		if (event.getSource() == _model.getUser() && event.getPropertyName().equals("isAuthenticated") == true) {
			synchronize();
		}
	}
	
}
