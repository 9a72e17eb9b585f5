/*
 * Runs a keyword search each time a search container's "term" property changes, and puts the
 * ordered matches into that container's children. Matches come from the content tree under the
 * bottom entry of the opened-container stack, from the user and inbox loaders, and from timeline
 * messages found in the local "Messages" table. loadContainer gives content containers a search
 * command and makes this handler listen to search containers; running that command opens a search
 * container, and later term changes reach performSearch through propertyChange. The one delayed
 * log post held in a field is shared across searches. Results are ordered by category and then by
 * a match score kept per result identifier.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.os.Handler;

import com.velsania.ContentContainer;
import com.velsania.ContentHandler;
import com.velsania.ContentProperty;
import com.velsania.ContentResource;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatUser;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerInbox;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.valueObjects.ContainerSearch;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.valueObjects.RequestAction;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SearchHandler extends BaseHandler {

	/**
	 * Holds the pending delayed log post. Each new search clears it and the post clears it when it
	 * runs, so a term is logged only if no other search starts within one second.
	 */
	private Handler _timerLogSearch;
	
	private void performSearch(ContainerSearch container) {
		// Runs before the empty-term check, so clearing the term also cancels a pending log of the
		// previous term.
		if (_timerLogSearch != null) {
			_timerLogSearch.removeCallbacksAndMessages(null);
			_timerLogSearch = null;
		}
		
		final String term = container.getTerm();
		// A null or empty term clears the children instead of leaving the previous results in
		// place.
		if (term == null || term.length() == 0) {
			container.setChildren(new ArrayList<ContentContainer>());
			return;
		}
		
		// With nothing opened, the children are left unchanged and nothing is logged; stack.get(0)
		// below needs at least one entry.
		if (_model.getOpenedContainers().size() == 0) {
			return;
		}
		
		// Log search action after a delay of 1 second
        _timerLogSearch = new Handler();
		_timerLogSearch.postDelayed(new Runnable(){
		    public void run(){
		    	_timerLogSearch = null;
				if (_model.getUser().getCommandAction() != null) {
					_model.getUser().getCommandAction().execute(new RequestAction(1007, null, term));
				}
		    }
		}, 1000);
		
		ObservableStack<ContainerBase> stack = _model.getOpenedContainers();
		// The bottom of the opened stack must be a ContainerContent. It roots the tree search, and
		// its select command filters the results later on.
		ContainerContent contentRoot = (ContainerContent)stack.get(0);
		
		// Perform search
		ArrayList<ContentContainer> results = new ArrayList<ContentContainer>();
		// Scores are keyed by the identifier of the result container, not of the matched
		// descendant, so hits from several items inside one folder add up.
		ContentValues resultsMatchCountFinal = new ContentValues();
		for (ContainerBase containerAll: ContentHandler.getAllContainerFromParent(contentRoot, ContainerBase.class)) {
			// Each descendant is mapped to the container shown as its result. The root itself and
			// results with no title are skipped.
			ContainerBase containerResult = getResultableContainerForContainer(containerAll);
			if (containerResult != null && !contentRoot.getIdentifier().equals(containerResult.getIdentifier()) && containerResult.getTitle() != null && containerResult.getTitle().length() != 0) {
				int resultMatchCount = 0;
				if (resultsMatchCountFinal.getAsInteger(containerResult.getIdentifier()) != null) {
					resultMatchCount = resultsMatchCountFinal.getAsInteger(containerResult.getIdentifier());
				}
				
				// A title hit adds 5 and each non-resource property containing the term adds 1.
				// For example, a session titled "Keynote" with one property containing "key" gives
				// its folder 6; another session in that folder with only a property hit raises the
				// folder to 7.
				if (containerAll.getTitle() != null && containerAll.getTitle().length() > 0 && StringUtils.containsIgnoreCase(containerAll.getTitle(), term)) {
					resultMatchCount += 5;
				}
				
				for (ContentProperty propertyAll: containerAll.getProperties()) {
					if (propertyAll instanceof ContentResource == false) {
						if (StringUtils.containsIgnoreCase(propertyAll.getValue(), term)) {
            				resultMatchCount = resultMatchCount + 1;
        				}
					}
				}
				
				if (resultMatchCount > 0) {
					// Several descendants can map to the same folder, so it is added once while
					// its score keeps growing.
					if (results.contains(containerResult) == false) {
						results.add(containerResult);
					}
					resultsMatchCountFinal.put(containerResult.getIdentifier(), resultMatchCount);
				}
			}
		}
		
		// Request search from user service
		ContainerUsers containerTEUsers = new ContainerUsers();
		containerTEUsers.setSearchTerm(term);
		loadContainerAll(containerTEUsers);
		// User and inbox results have no entry in the score map, so they rank after scored items
		// of the same category.
		results.addAll(containerTEUsers.getChildren());
		
		// Request search from inbox
		ContainerInbox containerTESocialInbox = new ContainerInbox();
		containerTESocialInbox.setSearchTerm(term);
		loadContainerAll(containerTESocialInbox);
		// Only the chats whose messages match; the inbox's fixed entries (assistant, concierge) match no term.
		if (containerTESocialInbox.getChildren() != null) {
			for (ContentContainer child : containerTESocialInbox.getChildren())
				if (child instanceof ContainerChatUser)
					results.add(child);
		}
		
		// Request search from Timeline
		{
			// Single quotes in the term are doubled so they stay inside the SQL literal. Only rows
			// with receiverRoleId 3 and a visibleFrom (in epoch seconds) earlier than now are
			// matched.
			String searchTimelineSql = "text like '%" + container.getTerm().replace("'", "''") + "%'";
			searchTimelineSql += " AND receiverRoleId = 3";
			searchTimelineSql += " AND visibleFrom < " + String.valueOf(new Date().getTime() / 1000);
			
			// Only identifiers are read from the table. The full timeline is then loaded and
			// filtered by them, so the results are loaded timeline containers, not raw rows.
			ArrayList<ContentValues> dataTimeline = _database.select("Messages", searchTimelineSql, new String[] { "identifier" });
			if (dataTimeline.size() > 0) {
				ArrayList<String> identifiers = new ArrayList<>();
				for (ContentValues item : dataTimeline) {
					String identifier = item.getAsString("identifier");
					if (identifiers.contains(identifier) == false) {
						identifiers.add(identifier);
					}
				}
				
				ContainerTimeline containerTimeline = new ContainerTimeline();
				loadContainerAll(containerTimeline);
				
				if (containerTimeline.getChildren() != null && containerTimeline.getChildren().size() > 0) {
					for (ContentContainer containerChild : containerTimeline.getChildren()) {
						if ((containerChild.getIdentifier() != null) && identifiers.contains(containerChild.getIdentifier())) {
							results.add(containerChild);
						}
					}
				}
			}
		}
		
		// Verify results:
		if (results.size() > 0) {
			// Verify result if title command canSelect and remove duplicates
			for (int i = 0; i < results.size (); i++) {
				ContentContainer result = results.get(i);
				
				// Verify result if title command canSelect
				if (contentRoot.getCommandSelect().canExecute(result) == false) {
					// Items the root's select command rejects are dropped, and i steps back so the
					// element shifted into slot i is visited next.
					results.remove(i);
					i--;
				}

				// Remove duplicate
				if (result.getIdentifier() != null) {
					// Only later items with the same identifier are removed. The first occurrence
					// survives, so tree results win over the service and timeline results added
					// after them.
					for (int i2 = i + 1; i2 < results.size (); i2++) {
						ContentContainer result2 = results.get(i2);

						if (result2.getIdentifier() != null && result.getIdentifier().equals(result2.getIdentifier())) {
							results.remove(i2);
							i2--;
						}
					}
				}
			}

		}
		
		// Sort result into categories
		Collections.sort(results, new Comparator<ContentContainer>() {
			@Override
			public int compare(ContentContainer lhs, ContentContainer rhs) {
				// Category order is sessions, PDFs, plain folders, websites, users that are not
				// chat users, chat users, messages, then everything else. Within a category,
				// scored items come before unscored ones, and higher scores come first.
				if (lhs instanceof ContainerSession && !(rhs instanceof ContainerSession)) {
					return -1;
				}
				if (rhs instanceof ContainerSession && !(lhs instanceof ContainerSession)) {
					return 1;
				}
				if (lhs instanceof ContainerPDF && !(rhs instanceof ContainerPDF)) {
					return -1;
				}
				if (rhs instanceof ContainerPDF && !(lhs instanceof ContainerPDF)) {
					return 1;
				}
				// This uses exact class equality, so subclasses of ContainerFolder sort as later
				// categories, not as folders.
				if (lhs.getClass() == ContainerFolder.class && rhs.getClass() != ContainerFolder.class) {
					return -1;
				}
				if (rhs.getClass() == ContainerFolder.class && lhs.getClass() != ContainerFolder.class) {
					return 1;
				}
				if (lhs instanceof ContainerWebsite && !(rhs instanceof ContainerWebsite)) {
					return -1;
				}
				if (rhs instanceof ContainerWebsite && !(lhs instanceof ContainerWebsite)) {
					return 1;
				}
				if (lhs instanceof ContainerUser && !(lhs instanceof ContainerChatUser) && ((rhs instanceof ContainerUser == false) || rhs instanceof ContainerChatUser)) {
					return -1;
				}
				if (rhs instanceof ContainerUser && !(rhs instanceof ContainerChatUser) && ((lhs instanceof ContainerUser == false) || lhs instanceof ContainerChatUser)) {
					return 1;
				}
				if (lhs instanceof ContainerChatUser && !(rhs instanceof ContainerChatUser)) {
					return -1;
				}
				if (rhs instanceof ContainerChatUser && !(lhs instanceof ContainerChatUser)) {
					return 1;
				}
				if (lhs instanceof ContainerMessage && !(rhs instanceof ContainerMessage)) {
					return -1;
				}
				if (rhs instanceof ContainerMessage && !(lhs instanceof ContainerMessage)) {
					return 1;
				}
				
				Integer lhsCount = resultsMatchCountFinal.getAsInteger(lhs.getIdentifier());
				Integer rhsCount = resultsMatchCountFinal.getAsInteger(rhs.getIdentifier());

				if (lhsCount != null && rhsCount == null) {
					return -1;
				}
				if (lhsCount == null && rhsCount != null) {
					return 1;
				}
				if (lhsCount == null && rhsCount == null) {
					return 0;
				}

				// The arguments are reversed to sort in descending order. For example, folders
				// scoring 7 and 3 sort 7 first.
				return rhsCount.compareTo(lhsCount);
			}
		});
		
		container.setChildren(results);
	}
		
	/**
	 * PDFs and websites are their own results and ratings never produce one. Any other container
	 * resolves to its nearest folder ancestor, itself included. If there is none, it resolves to
	 * itself.
	 */
	private ContainerBase getResultableContainerForContainer(ContainerBase containerToTest) {
		if (containerToTest instanceof ContainerPDF) {
			return containerToTest;
		}
		if (containerToTest instanceof ContainerWebsite) {
			return containerToTest;
		}
		if (containerToTest instanceof ContainerRating) {
			return null;
		}
		
		ContainerBase containerTest = containerToTest;
		while(containerTest != null && (containerTest instanceof ContainerFolder == false)) {	// go up until container is Folder
			containerTest = (ContainerBase)containerTest.getParent();
		}
		if (containerTest != null) {
			return containerTest;
		}
		
		return containerToTest;
	}
	
	private void loadSearch(ContainerSearch container) {
		// The term is reset before the listener is attached, so the reset does not start a search.
		container.setTerm(null);
		
		container.addPropertyChangeListener(this);
	}
	
	private void unloadSearch(ContainerSearch container) {
		container.removePropertyChangeListener(this);
	}
	
	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);
		
		// Only content containers get a search command; its execution is routed back to this
		// handler.
		if (container instanceof ContainerContent) {
			((ContainerContent) container).setCommandSearch(new RelayCommand(container, this));
		} else if (container instanceof ContainerSearch) {
			loadSearch((ContainerSearch) container);
		}
	}
	
	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);
		
		if (container instanceof ContainerContent) {
			commandDispose(((ContainerContent) container).getCommandSearch());
		} else if (container instanceof ContainerSearch) {
			unloadSearch((ContainerSearch) container);
		}
	}
	
	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object o) {
		if (command.getObject() instanceof ContainerContent && command == ((ContainerContent)command.getObject()).getCommandSearch()) {
			// The command is disabled while a search container is on top, so a second search
			// cannot be stacked on the first.
			if (_model.getOpenedContainers().peek() instanceof ContainerSearch) {
				return false;
			}
			
			return true;
		}

		return super.relayCommandCanExecute(command, o);
	}
	
	@Override
	public void relayCommandExecute(RelayCommand command, Object o) {
		super.relayCommandExecute(command, o);
		
		if (command.getObject() instanceof ContainerContent && command == ((ContainerContent)command.getObject()).getCommandSearch()) {
			showContainerWithClass(ContainerSearch.class);
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getSource() instanceof ContainerSearch) {
			ContainerSearch containerTyped = (ContainerSearch) event.getSource();
			
			// Other property changes on the search container are ignored; only a new term starts a
			// search.
			if (event.getPropertyName().equals("term") == true) {
				performSearch(containerTyped);
			}
		}
	}
	
}
