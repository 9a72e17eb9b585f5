/*
 * Runs a chatbot feature: it picks a conversation the user may see, walks its messages into a
 * visible list, and records the user's answers and session start and end times in the local tables
 * ChatbotSessions and ChatbotAnswers. The handler listens to three sources, which the constructor
 * registers and dispose removes: user property changes, the opened-container stack and the
 * completed-request collection. Selecting the chatbot pushes a conversation onto the stack, and
 * each push gives it a fresh session identifier. Loading the conversation rebuilds the visible
 * list, and each answer saves rows and continues the walk. Unsynced rows are sent to the server in
 * one update request, and each successful reply marks them synced and calls synchronize again
 * until nothing is left.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.velsania.ContentContainer;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatbot;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerBase;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerInput;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerOption;
import com.alsator.p865.valueObjects.ContainerChatbotConversation;
import com.alsator.p865.valueObjects.ContainerChatbotMessage;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.valueObjects.RequestChatbot;
import com.alsator.p865.valueObjects.RequestChatbotUpdate;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

/**
 * Uses the inherited _model for shared state and _database for the local session and answer
 * tables.
 */
public class ChatbotHandler extends BaseHandler
{
	//region "Constructors"
	public ChatbotHandler()
	{
		// Each registration here has a matching removal in dispose, so a disposed handler no
		// longer receives events.
		_model.getUser().addPropertyChangeListener(this);
		_model.getOpenedContainers().addListener(this);
		_model.getCompletedRequests().addListener(this);
	}

	@Override
	public void dispose()
	{
		_model.getUser().removePropertyChangeListener(this);
		_model.getOpenedContainers().removeListener(this);
		_model.getCompletedRequests().removeListener(this);
		// Listeners are removed before the base class disposes its own state.
		super.dispose();
	}
	//endregion

	//region "Private"
	private void synchronize(boolean fetch)
	{
		// Only an authenticated user syncs. With fetch true the caller only wants local changes
		// pushed, so when nothing is pending no fetch request is queued.
		if (!_model.getUser().getIsAuthenticated())
			return;
		// Allows one chatbot request in flight. If one is already queued, this exits; the
		// completion handler calls synchronize(true) again, so pending rows are sent later.
		for (Object request: _model.getRequests())
		{
			if ((request instanceof RequestChatbot) || (request instanceof RequestChatbotUpdate))
				return;
		}
		ArrayList<ContentValues> sessions = _database.select("ChatbotSessions", "isSynced=0");
		ArrayList<ContentValues> answers = _database.select("ChatbotAnswers", "isSynced=0");
		// When nothing is unsynced, fetch false queues a RequestChatbot that pulls sessions from
		// the server; fetch true just stops, which ends the update loop.
		if (((sessions == null) || (sessions.size() == 0)) && ((answers == null) || (answers.size() == 0)))
		{
			if (!fetch)
				_model.getRequests().add(new RequestChatbot());
			return;
		}
		RequestChatbotUpdate request = new RequestChatbotUpdate();
		if ((sessions != null) && (sessions.size() > 0))
		{
			ArrayList<RequestChatbotUpdate.RequestChatbotSession> requestSessions = new ArrayList<>();
			request.setSessions(requestSessions);
			for (ContentValues session: sessions)
			{
				// RequestChatbotSession is an inner class, so it must be created through the
				// owning request instance.
				RequestChatbotUpdate.RequestChatbotSession requestSession = request.new RequestChatbotSession();
				requestSessions.add(requestSession);
				requestSession.setProjectId(session.getAsInteger("projectId"));
				requestSession.setUserId(session.getAsInteger("userId"));
				requestSession.setIdentifier(session.getAsString("identifier"));
				requestSession.setIdentifierConversation(session.getAsString("identifierConversation"));
				requestSession.setStartedOn(session.getAsInteger("startedOn"));
				// Both null and 0 become null, so a session that is still open, or one copied from
				// the server with endedOn 0, sends no end time.
				requestSession.setEndedOn((session.getAsInteger("endedOn") != null) && (session.getAsInteger("endedOn") != 0) ? session.getAsInteger("endedOn") : null);
			}
		}
		if ((answers != null) && (answers.size() > 0))
		{
			// Answers are grouped by session identifier; for example, rows for sessions A, A and B
			// give {A: two answers, B: one answer}.
			HashMap<String, ArrayList<RequestChatbotUpdate.RequestChatbotAnswer>> requestAnswers = new HashMap<>();
			request.setAnswers(requestAnswers);
			for (ContentValues answer: answers)
			{
				String identifierSession = answer.getAsString("identifierSession");
				// A session's list is created the first time one of its answers is seen.
				ArrayList<RequestChatbotUpdate.RequestChatbotAnswer> requestSessionAnswers = (requestAnswers.containsKey(identifierSession) ? requestAnswers.get(identifierSession) : null);
				if (requestSessionAnswers == null)
				{
					requestSessionAnswers = new ArrayList<>();
					requestAnswers.put(identifierSession, requestSessionAnswers);
				}
				RequestChatbotUpdate.RequestChatbotAnswer requestAnswer = request.new RequestChatbotAnswer();
				requestSessionAnswers.add(requestAnswer);
				requestAnswer.setIdentifier(answer.getAsString("identifier"));
				requestAnswer.setIdentifierMessage(answer.getAsString("identifierMessage"));
				requestAnswer.setIdentifierAnswer(answer.getAsString("identifierAnswer"));
				requestAnswer.setValue(answer.getAsString("value"));
			}
		}
		// One request carries every unsynced session and answer found above.
		_model.getRequests().add(request);
	}

	/**
	 * Returns a randomly chosen child conversation that is not link-only and is currently
	 * available, or null when there is none. Each call draws again, so two calls may return
	 * different conversations.
	 */
	private ContainerChatbotConversation getCurrentConversation()
	{
		if (_model.getContainerChatbot() == null)
			return null;
		if ((_model.getContainerChatbot().getChildren() == null) || (_model.getContainerChatbot().getChildren().size() == 0))
			return null;
		ArrayList<ContainerChatbotConversation> conversations = new ArrayList<>();
		for (ContentContainer conversation: _model.getContainerChatbot().getChildren())
		{
			// Assumes every child of the chatbot container is a conversation; any other child type
			// would throw ClassCastException.
			ContainerChatbotConversation contentContainerChatbotConversation = (ContainerChatbotConversation)conversation;
			if ((!contentContainerChatbotConversation.isIsLinkedOnly()) && isConversationAvailable(contentContainerChatbotConversation))
				conversations.add(contentContainerChatbotConversation);
		}
		// nextInt(n) yields 0 to n-1; with three eligible conversations the index is 0, 1 or 2.
		return (conversations.size() == 0 ? null : conversations.get(new Random().nextInt(conversations.size())));
	}

	private boolean isConversationAvailable(ContainerChatbotConversation conversation)
	{
		// A conversation is available only inside its optional window, on or after triggeredAfter
		// and on or before triggeredUntil.
		if ((conversation.getTriggeredAfter() != null) && (conversation.getTriggeredAfter().after(new Date())))
			return false;
		if ((conversation.getTriggeredUntil() != null) && (conversation.getTriggeredUntil().before(new Date())))
			return false;
		// A conversation not marked multiple becomes unavailable once any session row exists for
		// this project, user and conversation, including rows copied in from server responses.
		return (conversation.isIsMultiple() || (_database.rowCount("ChatbotSessions", "projectId=" + _model.getProject().getProjectId() + " AND userid=" + _model.getUser().getUserId() + " AND identifierConversation=" + quote(conversation.getIdentifier())) <= 0));
	}

	private static String quote(String value)
	{
		// Wraps the value in single quotes and doubles any embedded quote, so O'Neil becomes
		// 'O''Neil'. A null value becomes 'null' through String.valueOf.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Replays the conversation from its first message, following targets and adding each message
	 * and each stored answer to the visible items. The walk stops at an unanswered message that
	 * has answers, at a target outside the conversation, or when there is no next entry.
	 */
	private void showNextMessage(ContainerChatbotConversation conversation)
	{
		// Cleared first so answers offered by an earlier pass do not linger once their message is
		// answered.
		conversation.setAvailableAnswers(null);
		if ((conversation.getChildren() == null) || (conversation.getChildren().size() == 0))
			return;
		// Stored answers for this session, keyed by message identifier; if one message has several
		// rows, the last one selected wins.
		ArrayList<ContentValues> answers = _database.select("ChatbotAnswers", "identifierSession=" + quote(conversation.getIdentifierSession()));
		HashMap<String, ContentValues> mappedAnswers = new HashMap<>();
		if (answers != null)
		{
			for (ContentValues answer: answers)
				mappedAnswers.put(answer.getAsString("identifierMessage"), answer);
		}
		// The first child is treated as the entry message.
		ContainerChatbotMessage containerMessage = (ContainerChatbotMessage)conversation.getChildren().get(0);
		ContainerBase containerEntry;
		do
		{
			containerEntry = containerMessage.getTarget();
			// Placeholders are replaced again on every pass, so the text reflects current values.
			containerMessage.setText(textByReplacingPlaceholdersForContainer(containerMessage, "Text"));
			// The contains checks stop repeated walks, which run after every answer, from adding
			// an item twice.
			if (!conversation.getItemsVisible().contains(containerMessage))
				conversation.getItemsVisible().add(containerMessage);
			// A message with answers only continues through the target of the answer already given
			if ((containerMessage.getChildren() != null) && (containerMessage.getChildren().size() > 0))
			{
				if (mappedAnswers.containsKey(containerMessage.getIdentifier()))
				{
					ContentValues answer = mappedAnswers.get(containerMessage.getIdentifier());
					// Reset first so a stored answer identifier that matches no child ends the
					// walk.
					containerEntry = null;
					for (ContentContainer child: containerMessage.getChildren())
					{
						ContainerChatbotAnswerBase containerAnswer = (ContainerChatbotAnswerBase)child;
						if (containerAnswer.getIdentifier().equals(answer.getAsString("identifierAnswer")))
						{
							containerAnswer.setAnswer(answer.getAsString("value"));
							if (!conversation.getItemsVisible().contains(containerAnswer))
								conversation.getItemsVisible().add(containerAnswer);
							containerEntry = containerAnswer.getTarget();
							break;
						}
					}
				}
				else
				{
					// When the message is unanswered, all its answer children are offered and the
					// walk stops until the answer command runs.
					ArrayList<ContainerChatbotAnswerBase> availableAnswers = new ArrayList<>();
					for (ContentContainer child: containerMessage.getChildren())
						availableAnswers.add((ContainerChatbotAnswerBase) child);
					conversation.setAvailableAnswers(availableAnswers);
					containerEntry = null;
				}
			}
			// The walk continues when the entry is the message's own target or any child of the
			// conversation. A message target outside the conversation completes it and follows the
			// link. An answer target outside the conversation fails both tests and breaks here;
			// relayCommandExecute then completes the conversation and follows the link.
			if ((containerEntry != null) && ((containerEntry == containerMessage.getTarget()) || (conversation.getChildren().contains(containerEntry))))
			{
				if (!conversation.getChildren().contains(containerEntry))
				{
					completeConversation(conversation);
					executeLink(containerMessage, conversation);
					break;
				}
				// Assumes children of the conversation are messages.
				containerMessage = (ContainerChatbotMessage)containerEntry;
				continue;
			}
			break;
		}
		while (true);
		// Completes the conversation when the walk ended with no next entry, no answer was
		// appended after the last message, and no answers are waiting, meaning the last message is
		// terminal.
		if ((containerEntry == null) && (conversation.getItemsVisible().get(conversation.getItemsVisible().size() - 1) == containerMessage) && (conversation.getAvailableAnswers() == null))
			completeConversation(conversation);
	}

	/**
	 * Stamps endedOn on the session row. It is skipped when there is no session identifier. If the
	 * row does not exist because the user never answered, nothing is saved, but synchronize still
	 * runs.
	 */
	private void completeConversation(ContainerChatbotConversation conversation)
	{
		if (conversation.getIdentifierSession() == null)
			return;
		ArrayList<ContentValues> items = _database.select("ChatbotSessions", "identifier=" + quote(conversation.getIdentifierSession()));
		ContentValues session = ((items != null) && (items.size() > 0) ? items.get(0) : null);
		if (session != null)
		{
			// Milliseconds are converted to whole Unix seconds; for example, 5,500 ms becomes 5.
			session.put("endedOn", (int)(new Date().getTime() / 1000));
			// Resetting isSynced makes the next synchronize send the end time.
			session.put("isSynced", false);
			_database.save("ChatbotSessions", session, "identifier=" + quote(conversation.getIdentifierSession()));
		}
		// fetch true only pushes the change and never queues a fetch.
		synchronize(true);
	}

	/**
	 * Acts only while this conversation is on top of the opened containers. If the link leads
	 * outside the conversation, the back command closes it first, and then the link goes through
	 * the user's select command.
	 */
	private void executeLink(ContainerLink link, ContainerChatbotConversation conversation)
	{
		if (_model.getOpenedContainers().peek() != conversation)
			return;
		if (((!(link.getTarget() instanceof ContainerChatbotMessage)) || (((ContainerChatbotMessage)link.getTarget()).getParent() != conversation)) && (conversation.getCommandBack() != null) && (conversation.getCommandBack().canExecute(null)))
			conversation.getCommandBack().execute(null);
		if (_model.getUser().getCommandSelect().canExecute(link))
			_model.getUser().getCommandSelect().execute(link);
	}
	//endregion

	//region "Lifecycle"
	@Override
	protected ContainerBase createContainerWithIdentifier(String identifier)
	{
		// For this fixed identifier, no entry container is created when no conversation is
		// eligible.
		if ("0ffb7b38-da60-4cff-bd02-270ab8a2b60b".equals(identifier))
		{
			if (getCurrentConversation() == null)
				return null;
			ContainerChatbot container = new ContainerChatbot();
			container.setIdentifier(identifier);
			container.setTitle(_model.getContainerChatbot().getTitle());
			// The new container takes its title and properties from the model's chatbot container.
			container.setProperties(_model.getContainerChatbot().getProperties());
			BaseHandler.initializeContainerAll(container);
			return container;
		}
		return super.createContainerWithIdentifier(identifier);
	}

	@Override
	protected void loadContainer(ContainerBase container)
	{
		super.loadContainer(container);
		// Only the topmost conversation is rebuilt; its visible list is emptied and then replayed
		// from stored answers.
		if ((container instanceof ContainerChatbotConversation) && (_model.getOpenedContainers().peek() == container))
		{
			ContainerChatbotConversation conversation = (ContainerChatbotConversation)container;
			// Relay callbacks for this command come back to this handler; unloadContainer disposes
			// it.
			conversation.setCommandAnswer(new RelayCommand(container, this));
			while (conversation.getItemsVisible().size() > 0)
				conversation.getItemsVisible().remove(0);
			showNextMessage(conversation);
		}
	}

	@Override
	protected void unloadContainer(ContainerBase container)
	{
		super.unloadContainer(container);
		if (container instanceof ContainerChatbotConversation)
		{
			ContainerChatbotConversation conversation = (ContainerChatbotConversation)container;
			// Pairs with loadContainer, which created the command.
			commandDispose(conversation.getCommandAnswer());
			conversation.setCommandAnswer(null);
		}
	}
	//endregion

	//region "Methods"
	@Override
	public boolean canSelectContainer(ContainerBase container)
	{
		// The chatbot and its messages can always be selected; a conversation only while
		// isConversationAvailable holds.
		if (container instanceof ContainerChatbot)
			return true;
		if (container instanceof ContainerChatbotConversation)
			return isConversationAvailable((ContainerChatbotConversation)container);
		if (container instanceof ContainerChatbotMessage)
			return true;
		return super.canSelectContainer(container);
	}

	@Override
	public boolean selectContainer(ContainerBase container)
	{
		// Opens a random eligible conversation and reports the selection as handled even when none
		// exists, so the base class is not consulted.
		if (container instanceof ContainerChatbot)
		{
			ContainerChatbotConversation conversation = getCurrentConversation();
			if (conversation != null)
			{
				BaseHandler.initializeContainerAll(conversation);
				_model.getOpenedContainers().push(conversation);
			}
			return true;
		}
		if (container instanceof ContainerChatbotConversation)
		{
			ContainerChatbotConversation conversation = (ContainerChatbotConversation)container;
			if (isConversationAvailable(conversation))
				_model.getOpenedContainers().push(conversation);
			return true;
		}
		if (container instanceof ContainerChatbotMessage)
		{
			// A message's parent is assumed to be its conversation.
			ContainerChatbotConversation conversation = (ContainerChatbotConversation)((ContainerChatbotMessage)container).getParent();
			boolean push = true;
			// A different conversation on top is popped so conversations do not pile up; the same
			// one stays without a new push, which would start a new session.
			if (_model.getOpenedContainers().peek() instanceof ContainerChatbotConversation)
			{
				if (_model.getOpenedContainers().peek() == conversation)
					push = false;
				else
					_model.getOpenedContainers().pop();
			}
			if (push)
				_model.getOpenedContainers().push(conversation);
			// The walk still starts from the first message, not from the selected one.
			showNextMessage(conversation);
			return true;
		}
		return super.selectContainer(container);
	}

	@Override
	public void applicationDidResume()
	{
		super.applicationDidResume();
		// On resume, local changes are pushed, or sessions are fetched when nothing is pending.
		synchronize(false);
	}

	@Override
	public boolean relayCommandCanExecute(RelayCommand relayCommand, Object sender)
	{
		if (!(relayCommand.getObject() instanceof ContainerChatbotConversation))
			return super.relayCommandCanExecute(relayCommand, sender);
		// The answer command can run only when the sender is an answer.
		if (relayCommand == ((ContainerChatbotConversation)relayCommand.getObject()).getCommandAnswer())
			return (sender instanceof ContainerChatbotAnswerBase);
		return super.relayCommandCanExecute(relayCommand, sender);
	}

	@Override
	public void relayCommandExecute(RelayCommand relayCommand, Object sender)
	{
		super.relayCommandExecute(relayCommand, sender);
		if (relayCommand.getObject() instanceof ContainerChatbotConversation)
		{
			ContainerChatbotConversation conversation = (ContainerChatbotConversation)relayCommand.getObject();
			if (relayCommand == conversation.getCommandAnswer())
			{
				ContainerChatbotAnswerBase answer = (ContainerChatbotAnswerBase) sender;
				ContentValues session;
				// The session row is created lazily on the first answer, so opening a conversation
				// without answering leaves no row and keeps it available.
				if (_database.rowCount("ChatbotSessions", "identifier=" + quote(conversation.getIdentifierSession())) == 0)
				{
					session = new ContentValues();
					session.put("projectId", _model.getProject().getProjectId());
					session.put("userId", _model.getUser().getUserId());
					session.put("identifier", conversation.getIdentifierSession());
					session.put("identifierConversation", conversation.getIdentifier());
					session.put("startedOn", (int)(new Date().getTime() / 1000));
					session.put("isSynced", false);
					_database.save("ChatbotSessions", session);
				}
				String value = null;
				// An option stores its text, or its identifier when it has no text; an input
				// stores the typed answer; other answer types store null.
				if (answer instanceof ContainerChatbotAnswerOption)
				{
					value = ((ContainerChatbotAnswerOption)answer).getText();
					if (value == null)
						value = answer.getIdentifier();
				}
				else if (answer instanceof ContainerChatbotAnswerInput)
					value = ((ContainerChatbotAnswerInput) answer).getAnswer();
				// The variable is reused for the answer row, which gets its own new identifier.
				session = new ContentValues();
				session.put("identifier", createGUID());
				session.put("identifierSession", conversation.getIdentifierSession());
				session.put("identifierMessage", answer.getParent().getIdentifier());
				session.put("identifierAnswer", answer.getIdentifier());
				session.put("value", value);
				session.put("isSynced", false);
				_database.save("ChatbotAnswers", session);
				// The walk runs again so the new answer shows and the conversation moves on.
				showNextMessage(conversation);
				// An answer with a link type completes the conversation when its target lies
				// outside the conversation, then follows the link.
				if (answer.getType() != ContainerLink.Types.Unknown)
				{
					if (((!(answer.getTarget() instanceof ContainerChatbotMessage)) || (((ContainerChatbotMessage)answer.getTarget()).getParent() != conversation)))
						completeConversation(conversation);
					executeLink(answer, conversation);
				}
			}
		}
	}

	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> objects, Object object)
	{
		super.observableCollectionDidAddObject(objects, object);
		// Only completed requests are handled here.
		if (objects != _model.getCompletedRequests())
			return;
		if (object instanceof RequestChatbot)
		{
			// Removed from the completed list so each reply is handled once.
			objects.remove(object);
			RequestChatbot request = (RequestChatbot)object;
			// Only a response with status code 0 of the expected response type is applied.
			if ((request.getResponse() == null) || (request.getResponse().getStatusCode() != 0) || !(request.getResponse() instanceof RequestChatbot.ResponseChatbot))
				return;
			RequestChatbot.ResponseChatbot response = (RequestChatbot.ResponseChatbot)request.getResponse();
			if ((response.getSessions() == null) || (response.getSessions().size() <= 0))
				return;
			for (RequestChatbotUpdate.RequestChatbotSession session: response.getSessions())
			{
				// Server sessions unknown locally are inserted as already synced, with startedOn
				// and endedOn 0, so they count for availability and are never sent back.
				if ((session.getIdentifier() != null) && (_database.rowCount("ChatbotSessions", "identifier=" + quote(session.getIdentifier())) <= 0))
				{
					ContentValues values = new ContentValues();
					// The request's own project and user ids take priority over the current ones.
					values.put("projectId", (request.getProjectId() != null ? request.getProjectId() : _model.getProject().getProjectId()));
					values.put("userId", (request.getUserId() != null ? request.getUserId() : _model.getUser().getUserId()));
					values.put("identifier", session.getIdentifier());
					values.put("identifierConversation", session.getIdentifierConversation());
					values.put("startedOn", 0);
					values.put("endedOn", 0);
					values.put("isSynced", true);
					_database.save("ChatbotSessions", values);
				}
			}
		}
		else if (object instanceof RequestChatbotUpdate)
		{
			objects.remove(object);
			RequestChatbotUpdate request = (RequestChatbotUpdate)object;
			// After a failed update the rows stay unsynced and no retry is queued here; a later
			// synchronize(false) on resume or login sends them again.
			if ((request.getResponse() == null) || (request.getResponse().getStatusCode() != 0))
				return;
			if (request.getSessions() != null)
			{
				for (RequestChatbotUpdate.RequestChatbotSession session: request.getSessions())
				{
					// Each sent session is marked synced by its identifier.
					ArrayList<ContentValues> items = _database.select("ChatbotSessions", "identifier=" + quote(session.getIdentifier()));
					ContentValues values = ((items != null) && (items.size() > 0) ? items.get(0) : null);
					if (values != null)
					{
						values.put("isSynced", true);
						_database.save("ChatbotSessions", values, "identifier=" + quote(session.getIdentifier()));
					}
				}
			}
			if (request.getAnswers() != null)
			{
				for (ArrayList<RequestChatbotUpdate.RequestChatbotAnswer> answers: request.getAnswers().values())
				{
					for (RequestChatbotUpdate.RequestChatbotAnswer answer: answers)
					{
						ArrayList<ContentValues> items = _database.select("ChatbotAnswers", "identifier=" + quote(answer.getIdentifier()));
						ContentValues values = ((items != null) && (items.size() > 0) ? items.get(0) : null);
						if (values != null)
						{
							values.put("isSynced", true);
							_database.save("ChatbotAnswers", values, "identifier=" + quote(answer.getIdentifier()));
						}
					}
				}
			}
			// fetch true keeps pushing until no unsynced rows remain, and never fetches.
			synchronize(true);
		}
	}

	@Override
	public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase object)
	{
		super.stackDidPushObject(stack, object);
		// Every push of a conversation starts a new session identifier, so answers from an earlier
		// opening are not replayed.
		if (object instanceof ContainerChatbotConversation)
			((ContainerChatbotConversation)object).setIdentifierSession(createGUID());
	}

	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		super.propertyChange(event);
		// A user becoming authenticated triggers a full synchronize.
		if ((event.getSource() == _model.getUser()) && event.getPropertyName().equals("isAuthenticated") && _model.getUser().getIsAuthenticated())
			synchronize(false);
	}
	//endregion
}
