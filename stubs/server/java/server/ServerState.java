// Stand-in of the app's server (Globals.interfaceURL()) for local runs and tests, not part of the app: the server's
// state in memory, seeded from stubs/server/resources/server/seed.json, and what each request does to it.
package server;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The server's data (users, profiles, messages, likes, contacts, agenda, actions, chatbot sessions, files, content
 * package) and the handling of each request, given as the decoded JSON map of the app's message. Every public method
 * is synchronized, so tests may call them while the server runs.
 */
public class ServerState {

	/** StatusCode values of the replies. 1 and 2 make the app log out (RequestUser). */
	public static final int StatusOk = 0, StatusUserNullified = 1, StatusNoProjects = 2, StatusWrongLogin = 3,
			StatusBadRequest = 4, StatusUnknownRequest = 5;

	/** The content package's files, zipped flat into data.exp in this order; data.xml is required. */
	public static final String[] PackageFiles = { "data.xml", "system.xml", "project.xml" };

	/** An uploaded file part of a request. */
	public static final class Upload {
		public final String fileName;
		public final byte[] bytes;

		public Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	/** What goes back: a message to encode, raw file bytes, or nothing (HTTP 404). */
	public static final class Reply {
		public final Map<String, Object> message;
		public final byte[] file;

		private Reply(Map<String, Object> message, byte[] file) {
			this.message = message;
			this.file = file;
		}
	}

	static final class User {
		int id;
		String identifier, login, password;
		int roleId;
		boolean isConfirmed;
		Set<Integer> projects = new LinkedHashSet<>();
		Map<Integer, String> metadatas = new TreeMap<>();
		Map<String, String> answers = new LinkedHashMap<>();
		Map<String, Object> photo;
		String pushToken;
		long changedOn;
	}

	static final class Message {
		int id, sender, senderRoleId, receiverRoleId, projectId;
		String identifier, receiver, text;
		long createdOn, visibleFrom, changedOn;
		Map<String, Object> resource, data;
	}

	static final class StoredFile {
		int id, pixelWidth, pixelHeight;
		String hash, extension, fileName;
		byte[] bytes;
	}

	private final Gson _gson = new Gson();
	private Path _assets;
	private long _clock;
	private int _nextMessageId = 1, _nextFileId = 1;

	private final Map<Integer, Map<String, Object>> _projects = new LinkedHashMap<>();
	private final List<Map<String, Object>> _metadatas = new ArrayList<>();
	private final List<Map<String, Object>> _questions = new ArrayList<>();
	private final Map<Integer, User> _users = new LinkedHashMap<>();
	private final List<Message> _messages = new ArrayList<>();
	private final Map<String, StoredFile> _files = new HashMap<>();
	/** userId → target → [isLike (1/0), createdOn] */
	private final Map<Integer, Map<String, long[]>> _likes = new HashMap<>();
	/** the pairs "smallerId:largerId" that are contacts; the requests not yet answered, requester → target */
	private final Set<String> _contacts = new HashSet<>();
	private final Map<Integer, Set<Integer>> _contactRequests = new HashMap<>();
	/** userId → event identifier → the last event sent */
	private final Map<Integer, Map<String, Map<String, Object>>> _events = new HashMap<>();
	private final List<Map<String, Object>> _actions = new ArrayList<>();
	private final Set<String> _actionKeys = new HashSet<>();
	/** session identifier → session; session identifier → answers */
	private final Map<String, Map<String, Object>> _chatbotSessions = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> _chatbotAnswers = new LinkedHashMap<>();
	private final List<String> _passwordResets = new ArrayList<>();
	private final List<String> _received = new ArrayList<>();
	private Map<String, Object> _games;
	private String _packageFingerprint;
	private long _packageTimestamp;

	@SuppressWarnings("unchecked")
	public ServerState(String seedJson, Path assets) {
		_assets = assets;
		Map<String, Object> seed = _gson.fromJson(seedJson, Map.class);
		for (Object o : list(seed, "Projects")) {
			Map<String, Object> project = message("ResponseProject", (Map<String, Object>) o);
			_projects.put(integer(project.get("Id")), project);
		}
		for (Object o : list(seed, "Metadatas"))
			_metadatas.add((Map<String, Object>) o);
		Set<String> options = new HashSet<>();
		for (Object o : list(seed, "Questions")) {
			Map<String, Object> question = message("ResponseQuestion", (Map<String, Object>) o);
			List<Object> answers = new ArrayList<>();
			for (Object a : list(question, "Answers")) {
				Map<String, Object> answer = message("ResponseQuestionAnswer", (Map<String, Object>) a);
				if (!options.add(string(answer, "Identifier")))
					throw new IllegalArgumentException("answer option identifier used twice: " + answer.get("Identifier"));
				answers.add(answer);
			}
			if (question.containsKey("Answers"))
				question.put("Answers", answers);
			_questions.add(question);
		}
		for (Object o : list(seed, "Users")) {
			Map<String, Object> u = (Map<String, Object>) o;
			User user = addUser(integer(u.get("Id")), string(u, "Identifier"), string(u, "Login"), string(u, "Password"),
					flag(u, "IsConfirmed"));
			user.roleId = integer(u.getOrDefault("RoleId", 0.0));
			if (u.containsKey("Projects")) {
				user.projects.clear();
				for (Object p : list(u, "Projects"))
					user.projects.add(integer(p));
			}
			for (Map.Entry<String, Object> e : map(u, "Metadatas").entrySet())
				user.metadatas.put(Integer.valueOf(e.getKey()), String.valueOf(e.getValue()));
			for (Map.Entry<String, Object> e : map(u, "Answers").entrySet())
				user.answers.put(e.getKey(), String.valueOf(e.getValue()));
		}
		_games = map(seed, "Games");
		_packageTimestamp = stamp();
	}

	// ---------------------------------------------------------------------------------------------------------------
	// For tests and start classes

	/** Adds a user of all projects (id 0 = the next free id, identifier null = a new GUID); returns it by id. */
	public synchronized int addUser(int id, String login, String password, String firstName, String lastName,
			boolean isConfirmed) {
		User user = addUser(id, null, login, password, isConfirmed);
		user.metadatas.put(1, firstName);
		user.metadatas.put(2, lastName);
		return user.id;
	}

	/** The id of the user with this login name, or 0. */
	public synchronized int userId(String login) {
		User user = userByLogin(login);
		return user == null ? 0 : user.id;
	}

	/** The GUID (ResponseUser Identifier, a chat's Receiver) of a user, or null. */
	public synchronized String userIdentifier(int userId) {
		User user = _users.get(userId);
		return user == null ? null : user.identifier;
	}

	public synchronized String pushToken(int userId) {
		User user = _users.get(userId);
		return user == null ? null : user.pushToken;
	}

	public synchronized Map<Integer, String> metadatas(int userId) {
		return new TreeMap<>(_users.get(userId).metadatas);
	}

	public synchronized Map<String, String> answers(int userId) {
		return new LinkedHashMap<>(_users.get(userId).answers);
	}

	public synchronized boolean areContacts(int userId1, int userId2) {
		return _contacts.contains(pair(userId1, userId2));
	}

	/** Every RequestAction stored, in order of arrival (keys as sent: Action, TargetIdentifier, Data, UserId, ...). */
	public synchronized List<Map<String, Object>> actions() {
		return new ArrayList<>(_actions);
	}

	/** The mail addresses of the password resets asked for. */
	public synchronized List<String> passwordResets() {
		return new ArrayList<>(_passwordResets);
	}

	/** The ClassIdentifier of every request received, in order (items of a RequestList included). */
	public synchronized List<String> receivedRequests() {
		return new ArrayList<>(_received);
	}

	/** Texts of the messages stored, in order. */
	public synchronized List<String> messageTexts() {
		List<String> texts = new ArrayList<>();
		for (Message message : _messages)
			texts.add(message.text);
		return texts;
	}

	/**
	 * Stores a message as if the sender had sent it: receiver null = a feed post, a user's Identifier = a chat
	 * message, anything else = a comment on that content item. Returns the message's Identifier.
	 */
	public synchronized String postMessage(int senderId, String receiver, String text) {
		User sender = _users.get(senderId);
		if (sender == null)
			throw new IllegalArgumentException("no user " + senderId);
		long now = now();
		Message message = new Message();
		message.identifier = UUID.randomUUID().toString();
		message.sender = senderId;
		message.receiver = receiver;
		message.text = text;
		message.receiverRoleId = receiver == null ? 3 : 0;
		message.createdOn = now;
		message.visibleFrom = now;
		message.projectId = sender.projects.isEmpty() ? 0 : sender.projects.iterator().next();
		storeMessage(message);
		return message.identifier;
	}

	/** Publishes the content package anew (files re-read now) and returns its new, higher Timestamp. */
	public synchronized int publishPackage() {
		_packageFingerprint = packageFingerprint();
		_packageTimestamp = stamp();
		return (int) _packageTimestamp;
	}

	/** The Timestamp RequestProjectPackage answers now (it moves on when the package files change). */
	public synchronized int packageTimestamp() {
		refreshPackage();
		return (int) _packageTimestamp;
	}

	public synchronized Path assets() {
		return _assets;
	}

	/** Where the content package (data.xml, system.xml, project.xml) and bundled resource files are read from. */
	public synchronized void setAssets(Path assets) {
		_assets = assets;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Requests

	/** Handles one decoded request (and its uploaded file, if any). */
	public synchronized Reply handle(Map<String, Object> request, Upload upload) {
		String classIdentifier = string(request, "ClassIdentifier");
		_received.add(String.valueOf(classIdentifier));
		if (classIdentifier == null)
			return reply(status(StatusBadRequest, "no ClassIdentifier"));
		switch (classIdentifier) {
		case "RequestLogin":
			return reply(login(request));
		case "RequestUser":
		case "RequestUserUpdate":
			return reply(user(request, classIdentifier.equals("RequestUserUpdate")));
		case "RequestPassword":
			return reply(password(request));
		case "RequestPush":
			return reply(push(request));
		case "RequestResourceUpload":
			return reply(upload(upload));
		case "RequestResource":
			return new Reply(null, resource(string(request, "HashWithExtension")));
		case "RequestProjectPackage":
			refreshPackage();
			if (flag(request, "IsFileRequest"))
				return new Reply(null, packageZip());
			Map<String, Object> packageReply = message("ResponseProjectPackage");
			packageReply.put("Timestamp", (double) _packageTimestamp);
			return reply(packageReply);
		case "RequestUsers":
			return reply(users(request));
		case "RequestMessage":
			return reply(postMessage(request));
		case "RequestMessages":
			return reply(messages(request));
		case "RequestLike":
			return reply(like(request));
		case "RequestLikes":
			return reply(likes(request));
		case "RequestShares":
			return reply(shares(request));
		case "RequestContact":
			return reply(contact(request));
		case "RequestContacts":
			return reply(contacts(request));
		case "RequestEvent":
			return reply(event(request));
		case "RequestEvents":
			return reply(events(request));
		case "RequestGames":
			return reply(games(request));
		case "RequestChatbot":
			return reply(chatbot(request));
		case "RequestChatbotUpdate":
			return reply(chatbotUpdate(request));
		case "RequestAction":
			return reply(action(request));
		case "RequestList":
			return reply(list(request));
		default:
			return reply(status(StatusUnknownRequest, "unknown request " + classIdentifier));
		}
	}

	private Map<String, Object> login(Map<String, Object> request) {
		User user = userByLogin(string(request, "Identifier"));
		if (user == null || user.password == null || !user.password.equals(string(request, "Password")))
			return status(StatusWrongLogin, "wrong identifier or password");
		if (user.projects.isEmpty())
			return status(message("ResponseUser"), StatusNoProjects, "no projects");
		return userReply(user, true);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> user(Map<String, Object> request, boolean isUpdate) {
		User user = _users.get(integer(request.get("UserId")));
		if (user == null)
			return status(message("ResponseUser"), StatusUserNullified, "unknown user");
		if (user.projects.isEmpty())
			return status(message("ResponseUser"), StatusNoProjects, "no projects");
		Map<String, Object> sent = map(request, "User");
		if (isUpdate && !sent.isEmpty()) {
			if (sent.get("IsConfirmed") instanceof Boolean)
				user.isConfirmed = (Boolean) sent.get("IsConfirmed");
			for (Object o : list(sent, "Metadatas")) {
				Map<String, Object> metadata = (Map<String, Object>) o;
				Integer id = integer(metadata.get("Id"));
				String value = string(metadata, "Value");
				if (id == null)
					continue;
				if (value == null || value.isEmpty())
					user.metadatas.remove(id);
				else
					user.metadatas.put(id, value);
			}
			for (Object o : list(sent, "Questions")) {
				Map<String, Object> question = (Map<String, Object>) o;
				String identifier = string(question, "Identifier"), answer = string(question, "Answer");
				if (question(identifier) == null)
					continue;
				if (answer == null || answer.isEmpty())
					user.answers.remove(identifier);
				else
					user.answers.put(identifier, answer);
			}
			user.photo = sent.get("Photo") instanceof Map ? resourceCopy((Map<String, Object>) sent.get("Photo")) : null;
			user.changedOn = stamp();
		}
		return userReply(user, true);
	}

	private Map<String, Object> password(Map<String, Object> request) {
		String mail = string(request, "Mail");
		if (mail == null || mail.trim().isEmpty())
			return status(StatusBadRequest, "no mail");
		_passwordResets.add(mail.trim());
		return status(StatusOk, null);
	}

	private Map<String, Object> push(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		String token = string(request, "Token");
		if (user == null || token == null || token.isEmpty())
			return status(StatusBadRequest, "no user or token");
		user.pushToken = token;
		return status(StatusOk, null);
	}

	private Map<String, Object> upload(Upload upload) {
		if (upload == null || upload.bytes == null || upload.bytes.length == 0)
			return status(StatusBadRequest, "no file");
		StoredFile file = new StoredFile();
		file.bytes = upload.bytes;
		file.hash = sha1(upload.bytes);
		file.fileName = upload.fileName;
		String name = upload.fileName == null ? "" : upload.fileName;
		int dot = name.lastIndexOf('.');
		file.extension = dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : "bin";
		StoredFile existing = _files.get(file.hash);
		if (existing != null)
			file = existing;
		else {
			file.id = _nextFileId++;
			int[] size = imageSize(upload.bytes);
			file.pixelWidth = size[0];
			file.pixelHeight = size[1];
			_files.put(file.hash, file);
		}
		Map<String, Object> reply = message("FTResponseResource");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Id", (double) file.id);
		reply.put("Hash", file.hash);
		reply.put("Extension", file.extension);
		reply.put("FileName", file.fileName == null ? file.hash + "." + file.extension : file.fileName);
		reply.put("Size", (double) file.bytes.length);
		reply.put("Length", 0.0);
		reply.put("PixelWidth", (double) file.pixelWidth);
		reply.put("PixelHeight", (double) file.pixelHeight);
		if (file.pixelWidth > 0)
			reply.put("MediaType", "image/" + (file.extension.equals("jpg") ? "jpeg" : file.extension));
		return reply;
	}

	/** An uploaded file by its hash, else a file of that name (or name without extension) under the assets. */
	private byte[] resource(String hashWithExtension) {
		if (hashWithExtension == null || hashWithExtension.isEmpty() || hashWithExtension.contains("/")
				|| hashWithExtension.contains("\\") || hashWithExtension.contains(".."))
			return null;
		int dot = hashWithExtension.lastIndexOf('.');
		String hash = dot > 0 ? hashWithExtension.substring(0, dot) : hashWithExtension;
		StoredFile file = _files.get(hash);
		if (file != null)
			return file.bytes;
		if (_assets == null || !Files.isDirectory(_assets))
			return null;
		try (Stream<Path> paths = Files.walk(_assets, 4)) {
			Iterator<Path> it = paths.filter(Files::isRegularFile).iterator();
			Path found = null;
			while (it.hasNext()) {
				Path path = it.next();
				String name = path.getFileName().toString();
				if (name.equals(hashWithExtension))
					return Files.readAllBytes(path);
				if (name.equals(hash) && found == null)
					found = path;
			}
			return found == null ? null : Files.readAllBytes(found);
		} catch (IOException e) {
			return null;
		}
	}

	private Map<String, Object> users(Map<String, Object> request) {
		User requester = _users.get(integer(request.get("UserId")));
		if (requester == null)
			return status(StatusBadRequest, "unknown user");
		long since = longOf(request.get("Timestamp"));
		Integer projectId = projectOf(request, requester);
		List<Object> users = new ArrayList<>();
		for (User user : _users.values())
			if (user.changedOn > since && (projectId == null || user.projects.contains(projectId)))
				users.add(userReply(user, false));
		Map<String, Object> reply = message("ResponseUsers");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Timestamp", (double) _clock);
		reply.put("Users", users);
		return reply;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> postMessage(Map<String, Object> request) {
		Map<String, Object> sent = map(request, "Message");
		User sender = _users.get(integer(request.get("UserId")));
		if (sender == null)
			sender = _users.get(integer(sent.get("Sender")));
		if (sender == null || sent.isEmpty())
			return status(StatusBadRequest, "no sender or message");
		long now = now();
		String identifier = string(sent, "Identifier");
		Message message = identifier == null ? null : messageByIdentifier(identifier);
		if (message != null && message.sender != sender.id)
			return status(StatusBadRequest, "message of another user");
		boolean isNew = message == null;
		if (isNew)
			message = new Message();
		message.identifier = identifier == null ? UUID.randomUUID().toString() : identifier;
		message.sender = sender.id;
		String receiver = string(sent, "Receiver");
		message.receiver = receiver == null || receiver.isEmpty() ? null : receiver;
		message.text = string(sent, "Text");
		message.senderRoleId = integerOr(sent.get("SenderRoleId"), 0);
		message.receiverRoleId = integerOr(sent.get("ReceiverRoleId"), message.receiver == null ? 3 : 0);
		message.createdOn = sent.get("PropertyCreatedOn") instanceof Number ? longOf(sent.get("PropertyCreatedOn")) : now;
		message.visibleFrom = sent.get("VisibleFrom") instanceof Number ? longOf(sent.get("VisibleFrom")) : message.createdOn;
		message.resource = sent.get("Resource") instanceof Map ? resourceCopy((Map<String, Object>) sent.get("Resource")) : null;
		message.data = sent.get("Data") instanceof Map ? new LinkedHashMap<>((Map<String, Object>) sent.get("Data")) : null;
		Integer projectId = projectOf(request, sender);
		message.projectId = projectId == null ? 0 : projectId;
		if (isNew)
			storeMessage(message);
		else
			message.changedOn = stamp();
		return messageReply(message);
	}

	private Map<String, Object> messages(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		if (user == null)
			return status(StatusBadRequest, "unknown user");
		long since = longOf(request.get("Timestamp"));
		List<Object> messages = new ArrayList<>();
		Set<Integer> userIds = new LinkedHashSet<>();
		for (Message message : _messages) {
			if (message.changedOn <= since || !isFor(message, user))
				continue;
			messages.add(messageReply(message));
			userIds.add(message.sender);
			User receiver = userByIdentifier(message.receiver);
			if (receiver != null)
				userIds.add(receiver.id);
		}
		List<Object> users = new ArrayList<>();
		for (Integer id : userIds)
			if (_users.containsKey(id))
				users.add(userReply(_users.get(id), false));
		Map<String, Object> reply = message("ResponseMessages");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Timestamp", (double) _clock);
		reply.put("Messages", messages);
		reply.put("Users", users);
		return reply;
	}

	private Map<String, Object> like(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		Map<String, Object> like = map(request, "Like");
		String target = string(like, "TargetIdentifier");
		if (user == null || target == null)
			return status(StatusBadRequest, "no user or target");
		long createdOn = longOf(like.get("CreatedOn"));
		Map<String, long[]> likes = _likes.computeIfAbsent(user.id, k -> new HashMap<>());
		long[] existing = likes.get(target);
		if (existing == null || existing[1] <= createdOn)
			likes.put(target, new long[] { flag(like, "IsLike") ? 1 : 0, createdOn });
		return status(StatusOk, null);
	}

	private Map<String, Object> likes(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		if (user == null)
			return status(StatusBadRequest, "unknown user");
		List<Object> own = new ArrayList<>();
		Map<String, Object> global = new TreeMap<>();
		for (Map.Entry<Integer, Map<String, long[]>> byUser : _likes.entrySet())
			for (Map.Entry<String, long[]> like : byUser.getValue().entrySet()) {
				if (like.getValue()[0] != 1)
					continue;
				if (byUser.getKey() == user.id) {
					Map<String, Object> item = message("ResponseLike");
					item.put("TargetIdentifier", like.getKey());
					own.add(item);
				} else
					global.merge(like.getKey(), 1.0, (a, b) -> (Double) a + (Double) b);
			}
		Map<String, Object> reply = message("ResponseLikes");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Likes", own);
		reply.put("LikesGlobal", global);
		return reply;
	}

	private Map<String, Object> shares(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		Integer projectId = projectOf(request, user);
		Map<String, Object> shares = new TreeMap<>();
		for (Map<String, Object> action : _actions)
			if (integerOr(action.get("Action"), 0) == 1003 && action.get("TargetIdentifier") != null
					&& (projectId == null || projectId.equals(integer(action.get("ProjectId")))))
				shares.merge(string(action, "TargetIdentifier"), 1.0, (a, b) -> (Double) a + (Double) b);
		Map<String, Object> reply = message("ResponseShares");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Shares", shares);
		return reply;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> contact(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		if (user == null || !(request.get("Contacts") instanceof List))
			return status(StatusBadRequest, "no user or contacts");
		for (Object o : list(request, "Contacts")) {
			User other = o instanceof Map ? _users.get(integer(((Map<String, Object>) o).get("UserId"))) : null;
			if (other == null || other.id == user.id || _contacts.contains(pair(user.id, other.id)))
				continue;
			Set<Integer> requestedByOther = _contactRequests.getOrDefault(other.id, new HashSet<>());
			if (requestedByOther.remove(user.id)) {
				// a confirmation: both are contacts now, and the one who asked is told
				_contacts.add(pair(user.id, other.id));
				notification(user, other, name(user) + " accepted your contact request.", null);
			} else if (_contactRequests.computeIfAbsent(user.id, k -> new HashSet<>()).add(other.id)) {
				// a request: the other one gets a notification whose Data "4" lets them confirm
				Map<String, Object> data = new LinkedHashMap<>();
				data.put("4", (double) user.id);
				notification(user, other, name(user) + " would like to add you as a contact.", data);
			}
		}
		return status(StatusOk, null);
	}

	private Map<String, Object> contacts(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		if (user == null)
			return status(StatusBadRequest, "unknown user");
		List<Object> ids = new ArrayList<>();
		for (User other : _users.values())
			if (_contacts.contains(pair(user.id, other.id)))
				ids.add((double) other.id);
		Map<String, Object> reply = message("ResponseContacts");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Contacts", ids);
		return reply;
	}

	private Map<String, Object> event(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		Map<String, Object> event = map(request, "Event");
		String identifier = string(event, "Identifier");
		if (user == null || identifier == null)
			return status(StatusBadRequest, "no user or event");
		Map<String, Map<String, Object>> events = _events.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
		Map<String, Object> existing = events.get(identifier);
		if (existing == null || longOf(existing.get("Timestamp")) <= longOf(event.get("Timestamp"))) {
			Map<String, Object> stored = message("ResponseEvent");
			stored.put("Identifier", identifier);
			if (string(event, "Class") != null)
				stored.put("Class", string(event, "Class"));
			stored.put("IsInAgenda", flag(event, "IsInAgenda"));
			stored.put("Timestamp", (double) longOf(event.get("Timestamp")));
			events.remove(identifier);
			events.put(identifier, stored);
		}
		return status(StatusOk, null);
	}

	private Map<String, Object> events(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		if (user == null)
			return status(StatusBadRequest, "unknown user");
		List<Map<String, Object>> agenda = new ArrayList<>();
		for (Map<String, Object> event : _events.getOrDefault(user.id, new LinkedHashMap<>()).values())
			if (flag(event, "IsInAgenda"))
				agenda.add(event);
		// oldest first; the sort is stable, so equal timestamps keep the order they arrived in
		agenda.sort((a, b) -> Long.compare(longOf(a.get("Timestamp")), longOf(b.get("Timestamp"))));
		List<Object> events = new ArrayList<>();
		for (Map<String, Object> event : agenda) {
			Map<String, Object> item = new LinkedHashMap<>(event);
			item.remove("Timestamp");
			events.add(item);
		}
		Map<String, Object> reply = message("ResponseEvents");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Events", events);
		return reply;
	}

	/** Per user of the project and game: distinct targets of the game's action (Count), Badge, Points. */
	private Map<String, Object> games(Map<String, Object> request) {
		User requester = _users.get(integer(request.get("UserId")));
		if (requester == null)
			return status(StatusBadRequest, "unknown user");
		Integer projectId = projectOf(request, requester);
		Map<String, Object> actionsOfGames = map(_games, "Actions");
		int pointsPerItem = integerOr(_games.get("PointsPerItem"), 10);
		List<Object> thresholds = list(_games, "BadgeThresholds");
		Map<String, Object> results = new LinkedHashMap<>();
		for (User user : _users.values()) {
			if (projectId != null && !user.projects.contains(projectId))
				continue;
			Map<String, Object> games = new LinkedHashMap<>();
			for (Map.Entry<String, Object> game : actionsOfGames.entrySet()) {
				int actionCode = integerOr(game.getValue(), 0);
				Set<String> targets = new HashSet<>();
				for (Map<String, Object> action : _actions)
					if (integerOr(action.get("UserId"), 0) == user.id && integerOr(action.get("Action"), 0) == actionCode
							&& action.get("TargetIdentifier") != null && !"???".equals(action.get("TargetIdentifier"))
							&& (projectId == null || projectId.equals(integer(action.get("ProjectId")))))
						targets.add(string(action, "TargetIdentifier"));
				int badge = 0;
				for (int i = 0; i < thresholds.size(); i++)
					if (targets.size() >= integerOr(thresholds.get(i), Integer.MAX_VALUE))
						badge = i + 1;
				Map<String, Object> result = message("ResponseResult");
				result.put("Count", (double) targets.size());
				result.put("Badge", (double) badge);
				result.put("Points", (double) targets.size() * pointsPerItem);
				games.put(game.getKey(), result);
			}
			results.put(String.valueOf(user.id), games);
		}
		Map<String, Object> reply = message("ResponseGames");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Results", results);
		return reply;
	}

	private Map<String, Object> chatbot(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		if (user == null)
			return status(StatusBadRequest, "unknown user");
		List<Object> sessions = new ArrayList<>();
		for (Map<String, Object> session : _chatbotSessions.values())
			if (integerOr(session.get("UserId"), 0) == user.id)
				sessions.add(new LinkedHashMap<>(session));
		Map<String, Object> reply = message("ResponseChatbot");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Sessions", sessions);
		return reply;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> chatbotUpdate(Map<String, Object> request) {
		User user = _users.get(integer(request.get("UserId")));
		if (user == null)
			return status(StatusBadRequest, "unknown user");
		for (Object o : list(request, "Sessions")) {
			Map<String, Object> sent = (Map<String, Object>) o;
			String identifier = string(sent, "Identifier");
			if (identifier == null)
				continue;
			Map<String, Object> session = _chatbotSessions.computeIfAbsent(identifier, k -> message("RequestChatbotSession"));
			for (String key : new String[] { "Identifier", "IdentifierConversation", "StartedOn", "EndedOn", "ProjectId" })
				if (sent.get(key) != null)
					session.put(key, sent.get(key));
			session.put("UserId", (double) user.id);
		}
		for (Map.Entry<String, Object> e : map(request, "Answers").entrySet()) {
			List<Map<String, Object>> answers = _chatbotAnswers.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
			for (Object o : e.getValue() instanceof List ? (List<Object>) e.getValue() : new ArrayList<>()) {
				Map<String, Object> answer = new LinkedHashMap<>((Map<String, Object>) o);
				answer.remove("ClassIdentifier");
				if (!answers.contains(answer)) // answers may be sent twice and carry no id
					answers.add(answer);
			}
		}
		return status(StatusOk, null);
	}

	/** Answers stored for a chatbot session (IdentifierMessage, IdentifierAnswer, Value), for tests. */
	public synchronized List<Map<String, Object>> chatbotAnswers(String sessionIdentifier) {
		return new ArrayList<>(_chatbotAnswers.getOrDefault(sessionIdentifier, new ArrayList<>()));
	}

	private Map<String, Object> action(Map<String, Object> request) {
		int action = integerOr(request.get("Action"), 0);
		User user = _users.get(integer(request.get("UserId")));
		if (action <= 0 || user == null)
			return status(StatusBadRequest, "no action or user");
		Map<String, Object> stored = new LinkedHashMap<>();
		for (String key : new String[] { "Action", "TargetIdentifier", "Data", "UserId", "ProjectId", "CreatedOn" })
			if (request.get(key) != null)
				stored.put(key, request.get(key));
		// the app sends an action again when a reply got lost, so an action seen before is not counted twice
		if (_actionKeys.add(_gson.toJson(stored)))
			_actions.add(stored);
		return status(StatusOk, null);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> list(Map<String, Object> request) {
		if (!(request.get("Requests") instanceof List))
			return status(StatusBadRequest, "no requests");
		List<Object> responses = new ArrayList<>();
		for (Object o : list(request, "Requests")) {
			Map<String, Object> item = o instanceof Map ? new LinkedHashMap<>((Map<String, Object>) o) : null;
			Reply reply = null;
			if (item != null) {
				for (String key : new String[] { "UserId", "ProjectId" })
					if (item.get(key) == null && request.get(key) != null)
						item.put(key, request.get(key));
				reply = handle(item, null);
			}
			responses.add(reply != null && reply.message != null ? reply.message
					: status(StatusBadRequest, "not a message request"));
		}
		Map<String, Object> reply = message("ResponseList");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Responses", responses);
		return reply;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Content package

	private void refreshPackage() {
		String fingerprint = packageFingerprint();
		if (_packageFingerprint == null)
			_packageFingerprint = fingerprint;
		else if (!_packageFingerprint.equals(fingerprint)) {
			_packageFingerprint = fingerprint;
			_packageTimestamp = stamp();
		}
	}

	private String packageFingerprint() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			for (String name : PackageFiles) {
				Path path = _assets == null ? null : _assets.resolve(name);
				digest.update((name + (path != null && Files.isRegularFile(path) ? ":" : "-")).getBytes("UTF-8"));
				if (path != null && Files.isRegularFile(path))
					digest.update(Files.readAllBytes(path));
			}
			return hex(digest.digest());
		} catch (Exception e) {
			return "unreadable";
		}
	}

	/** data.exp: a flat zip of the package files there are; null (HTTP 404) without data.xml. */
	private byte[] packageZip() {
		if (_assets == null || !Files.isRegularFile(_assets.resolve(PackageFiles[0])))
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (String name : PackageFiles) {
					Path path = _assets.resolve(name);
					if (!Files.isRegularFile(path))
						continue;
					zip.putNextEntry(new ZipEntry(name));
					zip.write(Files.readAllBytes(path));
					zip.closeEntry();
				}
			}
			return bytes.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Users and messages

	private User addUser(Integer id, String identifier, String login, String password, boolean isConfirmed) {
		User user = new User();
		int next = 1;
		for (Integer existing : _users.keySet())
			next = Math.max(next, existing + 1);
		user.id = id == null || id <= 0 ? next : id;
		if (_users.containsKey(user.id))
			throw new IllegalArgumentException("user id used twice: " + user.id);
		user.identifier = identifier == null ? UUID.randomUUID().toString() : identifier;
		user.login = login;
		user.password = password;
		user.isConfirmed = isConfirmed;
		user.projects.addAll(_projects.keySet());
		user.changedOn = stamp();
		_users.put(user.id, user);
		return user;
	}

	private User userByLogin(String login) {
		if (login == null)
			return null;
		for (User user : _users.values())
			if (user.login != null && user.login.equalsIgnoreCase(login.trim()))
				return user;
		return null;
	}

	private User userByIdentifier(String identifier) {
		if (identifier == null)
			return null;
		for (User user : _users.values())
			if (identifier.equals(user.identifier))
				return user;
		return null;
	}

	/**
	 * The user's ResponseUser: with full, as the user sees himself (all metadata values, the question definitions
	 * with his answers, his projects); else as other users see him (metadata hidden by his privacy switches left
	 * without Value, so the app clears them, and only the answers).
	 */
	private Map<String, Object> userReply(User user, boolean full) {
		Map<String, Object> reply = message("ResponseUser");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("Id", (double) user.id);
		reply.put("Identifier", user.identifier);
		reply.put("RoleId", (double) user.roleId);
		reply.put("IsConfirmed", user.isConfirmed);
		if (user.photo != null)
			reply.put("Photo", new LinkedHashMap<>(user.photo));
		List<Object> metadatas = new ArrayList<>();
		for (Map<String, Object> definition : _metadatas) {
			int id = integer(definition.get("Id"));
			Integer visibleWith = integer(definition.get("VisibleWith"));
			String value = user.metadatas.get(id);
			if (!full && visibleWith != null && !"1".equals(user.metadatas.get(visibleWith)))
				value = null;
			Map<String, Object> metadata = message("ResponseMetadata");
			metadata.put("Id", (double) id);
			metadata.put("Name", string(definition, "Name"));
			if (value != null)
				metadata.put("Value", value);
			metadatas.add(metadata);
		}
		reply.put("Metadatas", metadatas);
		List<Object> questions = new ArrayList<>();
		for (Map<String, Object> definition : _questions) {
			String identifier = string(definition, "Identifier");
			Map<String, Object> question = full ? deepCopy(definition) : message("ResponseQuestion");
			question.put("Identifier", identifier);
			if (user.answers.get(identifier) != null)
				question.put("Answer", user.answers.get(identifier));
			questions.add(question);
		}
		reply.put("Questions", questions);
		if (full) {
			List<Object> projects = new ArrayList<>();
			for (Integer projectId : user.projects)
				if (_projects.containsKey(projectId))
					projects.add(deepCopy(_projects.get(projectId)));
			reply.put("Projects", projects);
		}
		return reply;
	}

	private void storeMessage(Message message) {
		message.id = _nextMessageId++;
		message.changedOn = stamp();
		_messages.add(message);
	}

	private Message messageByIdentifier(String identifier) {
		for (Message message : _messages)
			if (message.identifier.equals(identifier))
				return message;
		return null;
	}

	/**
	 * A chat message (Receiver = a user's Identifier) is for its two users, a notice (sender role 4) for its receiver
	 * only; feed posts and comments for all.
	 */
	private boolean isFor(Message message, User user) {
		if (message.projectId != 0 && !user.projects.contains(message.projectId))
			return false;
		User receiver = userByIdentifier(message.receiver);
		if (receiver == null)
			return true;
		return receiver.id == user.id || (message.sender == user.id && message.senderRoleId != 4);
	}

	private void notification(User from, User to, String text, Map<String, Object> data) {
		Message message = new Message();
		message.identifier = UUID.randomUUID().toString();
		message.sender = from.id;
		message.receiver = to.identifier;
		message.senderRoleId = 4; // the app lists sender role 4 as notifications
		message.text = text;
		message.data = data;
		message.createdOn = message.visibleFrom = now();
		message.projectId = 0;
		storeMessage(message);
	}

	private Map<String, Object> messageReply(Message message) {
		Map<String, Object> reply = message("ResponseMessage");
		reply.put("StatusCode", (double) StatusOk);
		reply.put("MessageId", (double) message.id);
		reply.put("Identifier", message.identifier);
		reply.put("Sender", (double) message.sender);
		if (message.receiver != null)
			reply.put("Receiver", message.receiver);
		reply.put("SenderRoleId", (double) message.senderRoleId);
		reply.put("ReceiverRoleId", (double) message.receiverRoleId);
		reply.put("PropertyCreatedOn", (double) message.createdOn);
		reply.put("VisibleFrom", (double) message.visibleFrom);
		if (message.text != null)
			reply.put("Text", message.text);
		if (message.resource != null)
			reply.put("Resource", new LinkedHashMap<>(message.resource));
		if (message.data != null)
			reply.put("Data", new LinkedHashMap<>(message.data));
		return reply;
	}

	private static String name(User user) {
		String name = (user.metadatas.getOrDefault(1, "") + " " + user.metadatas.getOrDefault(2, "")).trim();
		return name.isEmpty() ? "Someone" : name;
	}

	private static String pair(int a, int b) {
		return Math.min(a, b) + ":" + Math.max(a, b);
	}

	/** The request's ProjectId, else the user's first project, else null (all). */
	private static Integer projectOf(Map<String, Object> request, User user) {
		Integer projectId = integer(request.get("ProjectId"));
		if (projectId != null && projectId > 0)
			return projectId;
		return user == null || user.projects.isEmpty() ? null : user.projects.iterator().next();
	}

	private Map<String, Object> question(String identifier) {
		for (Map<String, Object> question : _questions)
			if (question.get("Identifier").equals(identifier))
				return question;
		return null;
	}

	/** A resource as the app sends it (FTResponseResource), its Hash cut to the file's base name. */
	private static Map<String, Object> resourceCopy(Map<String, Object> sent) {
		Map<String, Object> resource = message("FTResponseResource");
		for (String key : new String[] { "Id", "Hash", "Extension", "FileName", "Size", "Length", "PixelWidth",
				"PixelHeight", "MediaType", "Type" })
			if (sent.get(key) != null)
				resource.put(key, sent.get(key));
		String hash = string(resource, "Hash");
		if (hash != null)
			resource.put("Hash", hash.substring(Math.max(hash.lastIndexOf('/'), hash.lastIndexOf('\\')) + 1));
		return resource;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Helpers

	/** A new time stamp (epoch seconds), always above every earlier one; _clock is the latest given. */
	private long stamp() {
		_clock = Math.max(now(), _clock + 1);
		return _clock;
	}

	private static long now() {
		return Instant.now().getEpochSecond();
	}

	private static Reply reply(Map<String, Object> message) {
		return new Reply(message, null);
	}

	static Map<String, Object> message(String classIdentifier) {
		Map<String, Object> message = new LinkedHashMap<>();
		message.put("ClassIdentifier", classIdentifier);
		return message;
	}

	private static Map<String, Object> message(String classIdentifier, Map<String, Object> from) {
		Map<String, Object> message = message(classIdentifier);
		for (Map.Entry<String, Object> e : from.entrySet())
			if (!e.getKey().startsWith("_") && !e.getKey().equals("ClassIdentifier"))
				message.put(e.getKey(), e.getValue());
		return message;
	}

	static Map<String, Object> status(int statusCode, String statusMessage) {
		return status(message("FTResponse"), statusCode, statusMessage);
	}

	private static Map<String, Object> status(Map<String, Object> message, int statusCode, String statusMessage) {
		message.put("StatusCode", (double) statusCode);
		if (statusMessage != null)
			message.put("StatusMessage", statusMessage);
		return message;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> deepCopy(Map<String, Object> map) {
		Map<String, Object> copy = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object value = e.getValue();
			if (value instanceof Map)
				value = deepCopy((Map<String, Object>) value);
			else if (value instanceof List) {
				List<Object> items = new ArrayList<>();
				for (Object item : (List<Object>) value)
					items.add(item instanceof Map ? deepCopy((Map<String, Object>) item) : item);
				value = items;
			}
			copy.put(e.getKey(), value);
		}
		return copy;
	}

	static String string(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof String ? (String) value : null;
	}

	static boolean flag(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof Boolean && (Boolean) value;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(Map<String, Object> map, String key) {
		Object value = map == null ? null : map.get(key);
		return value instanceof List ? (List<Object>) value : new ArrayList<>();
	}

	static Integer integer(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String)
			try {
				return Integer.valueOf(((String) value).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		return null;
	}

	private static int integerOr(Object value, int otherwise) {
		Integer i = integer(value);
		return i == null ? otherwise : i;
	}

	private static long longOf(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	private static String sha1(byte[] bytes) {
		try {
			return hex(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes)
			s.append(String.format("%02x", b));
		return s.toString();
	}

	/** Width and height of a JPEG/PNG/GIF/BMP image, or 0, 0. */
	private static int[] imageSize(byte[] bytes) {
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers != null && readers.hasNext()) {
				ImageReader reader = readers.next();
				try {
					reader.setInput(in);
					return new int[] { reader.getWidth(0), reader.getHeight(0) };
				} finally {
					reader.dispose();
				}
			}
		} catch (Exception e) {
			// not an image
		}
		return new int[] { 0, 0 };
	}
}
