/*
 * Models a user entry: ids, a confirmation flag, chat and contact commands, a photo, game
 * statistics, and two value maps. One map holds metadata values by Integer id and the other holds
 * question answers by question identifier. The map, metadata-list, question, photo and
 * confirmation setters announce changes through the inherited notify, using the Property names
 * declared here. The id, role, command and game setters change their fields silently. Inner
 * classes describe the metadata definitions and the question types that the answers are keyed
 * against.
 */
package com.alsator.p865.valueObjects;

import android.annotation.SuppressLint;

import com.velsania.ContentResource;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.globals.Questions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Suppresses the Android lint hint that suggests SparseArray in place of the Integer-keyed HashMap
 * used for metadata values.
 */
@SuppressLint("UseSparseArrays")
public class ContainerUser extends ContainerFolder {
	private int _userId;
	private boolean _isConfirmed;
	private ICommand _commandChat;
	private ICommand _commandContact;
	/**
	 * Answers keyed by question identifier. The map is created on the first setAnswerForQuestion
	 * call, so it stays null until then unless setAnswersUser supplies one.
	 */
	private HashMap<String, String> _answersUser;

	/* Metadata */
	public class Metadata {
		private Integer _id;
		private String _name;

		/**
		 * GETTER / SETTER
		 */
		public Integer getId() {
			return _id;
		}

		public void setId(Integer _id) {
			this._id = _id;
		}

		public String getName() {
			return _name;
		}

		public void setName(String _name) {
			this._name = _name;
		}

		/* CTOR */
		public Metadata() {
		}

		public Metadata(Integer id, String name) {
			this._id = id;
			this._name = name;
		}
	}

	/* Metadata List */
	private ArrayList<Metadata> _metadatas;

	/* Metadata User */
	private HashMap<Integer, String> _metadatasUser;

	/* Metadata Last Index Changed */
	private Integer _metadataLastChanged;

	/* Questions */
	private ArrayList<QuestionBase> _questions;
	public static final String PropertyQuestions = "Questions";
	public static final String PropertyMetadatas = "metadatas";
	public static final String PropertyAnswers = "answers";

	/* Photo */
	private ContentResource _photo;
	public static final String PropertyPhoto = "Photo";

	/* Role */
	private int _roleId;

	/* Game */
	private ArrayList<GameResult> _gameResults;
	private Integer _gameRanking;
	private Integer _gameNumberOfUsers;
	private Integer _gamePoints;

	/**
	 * QUESTION TYPES
	 */
	public class QuestionAnswer {

		public String getIdentifier() {
			return _identifier;
		}

		public void setIdentifier(String _identifier) {
			this._identifier = _identifier;
		}


		public String getText() {
			return _text;
		}

		public void setText(String _text) {
			this._text = _text;
		}

		private String _identifier;
		private String _text;
	}

	/**
	 * Common fields for every question kind. The subclasses below carry their kind as a Questions
	 * enum value in their own _type field.
	 */
	public class QuestionBase {
		public static final int TypeIdSelectionSingle = 1;
		public static final int TypeIdSelectionMulti = 2;

		private String _identifier;
		private String _text;
		private String _condition;
		private boolean _isVisible;

		public String getIdentifier() {
			return _identifier;
		}

		public void setIdentifier(String _identifier) {
			this._identifier = _identifier;
		}


		public String getText() {
			return _text;
		}

		public void setText(String _text) {
			this._text = _text;
		}


		public String getCondition() {
			return _condition;
		}

		public void setCondition(String _condition) {
			this._condition = _condition;
		}


		public boolean getIsVisible() {
			return _isVisible;
		}

		public void setIsVisible(boolean _isVisible) {
			this._isVisible = _isVisible;
		}
	}

	/**
	 * Selection Question
	 */
	public class QuestionSelect extends QuestionBase {
		private Questions.selectTypes _type;
		private ArrayList<QuestionAnswer> _answers;

		public Questions.selectTypes getType() {
			return _type;
		}

		public void setType(Questions.selectTypes _type) {
			this._type = _type;
		}


		public ArrayList<QuestionAnswer> getAnswers() {
			return _answers;
		}

		public void setAnswers(ArrayList<QuestionAnswer> _answers) {
			this._answers = _answers;
		}
	}

	/**
	 * DateTime Question
	 */
	public class QuestionDateTime extends QuestionBase {
		private Questions.dateTimeTypes _type;

		public Questions.dateTimeTypes getType() {
			return _type;
		}

		public void setType(Questions.dateTimeTypes _type) {
			this._type = _type;
		}
	}

	/**
	 * Input Question
	 */
	public class QuestionInput extends QuestionBase {
		private Questions.inputTypes _type;
		private Questions.keyboardTypes _keyboardType;

		public Questions.inputTypes getType() {
			return _type;
		}

		public void setType(Questions.inputTypes _type) {
			this._type = _type;
		}


		public Questions.keyboardTypes getKeyboardType() {
			return _keyboardType;
		}

		public void setKeyboardType(Questions.keyboardTypes _keyboardType) {
			this._keyboardType = _keyboardType;
		}
	}

	/**
	 * Text Question
	 */
	public class QuestionText extends QuestionBase {

	}

	/**
	 * GETTER / SETTER
	 */
	public String getValueForMetadata(int id) {
		// The int id is boxed to Integer for the lookup. The result is null when no map exists yet
		// or nothing is stored for that id.
		if (_metadatasUser != null) return _metadatasUser.get(id);
		else
			return null;
	}

	/**
	 * Creates the map lazily. An equal value is a no-op with no notification. A different value,
	 * or null, removes the old entry, and a non-null value is then stored. Only a real change
	 * records the id and notifies PropertyMetadatas. Example: id 3 holding "a" set to "b" is
	 * removed and re-put, the last-changed id becomes 3, and a notification follows. Setting null
	 * on an id with no entry changes nothing and stays silent.
	 */
	public void setValueForMetadata(String value, Integer id) {
		if (_metadatasUser == null)
			_metadatasUser = new HashMap<>();

		boolean changed = false;
		String current = _metadatasUser.get(id);
		if (current != null) {
			if (current.equals(value))
				return;

			_metadatasUser.remove(id);
			changed = true;
		}

		if (value != null) {
			_metadatasUser.put(id, value);
			changed = true;
		}

		if (changed) {
			// Set before notify so that listeners reading getMetadataLastChanged see which id
			// caused the notification.
			_metadataLastChanged = id;
			notify(PropertyMetadatas);
		}
	}

	public String getAnswerForQuestion(String identifier) {
		if (_answersUser != null) return _answersUser.get(identifier);
		else
			return null;
	}

	/**
	 * Follows the same rules as setValueForMetadata, keyed by question identifier. No last-changed
	 * marker is kept, and PropertyAnswers is the name notified.
	 */
	public void setAnswerForQuestion(String value, String identifier) {
		if (_answersUser == null)
			_answersUser = new HashMap<>();

		boolean changed = false;
		String current = _answersUser.get(identifier);
		if (current != null) {
			if (current.equals(value))
				return;

			_answersUser.remove(identifier);
			changed = true;
		}

		if (value != null) {
			_answersUser.put(identifier, value);
			changed = true;
		}

		if (changed) notify(PropertyAnswers);
	}

	public ICommand getCommandChat() {
		return _commandChat;
	}

	public void setCommandChat(ICommand value) {
		_commandChat = value;
	}

	public ICommand getCommandContact() {
		return _commandContact;
	}

	public void setCommandContact(ICommand value) {
		_commandContact = value;
	}


	public int getUserId() {
		return _userId;
	}

	public void setUserId(int value) {
		_userId = value;
	}

	public int getRoleId() {
		return _roleId;
	}

	public void setRoleId(int value) {
		_roleId = value;
	}


	public boolean getIsConfirmed() {
		return _isConfirmed;
	}

	public void setIsConfirmed(boolean value) {
		_isConfirmed = value;
		// Notifies on every call, even when the value is unchanged.
		notify(PropertyIsConfirmed);
	}

	public static final String PropertyIsConfirmed = "isConfirmed";

	public ArrayList<Metadata> getMetadatas() {
		return _metadatas;
	}

	public void setMetadatas(ArrayList<Metadata> value) {
		_metadatas = value;
		// Reset so that a whole new list is not reported as a change to one id. A null here means
		// no single id is the source.
		_metadataLastChanged = null;
		notify(PropertyMetadatas);
	}

	public HashMap<Integer, String> getMetadatasUser() {
		return _metadatasUser;
	}

	public void setMetadatasUser(HashMap<Integer, String> value) {
		// Replaces the whole map without resetting the last-changed id, and notifies under the
		// same PropertyMetadatas name as single-value edits.
		_metadatasUser = value;
		notify(PropertyMetadatas);
	}

	public Integer getMetadataLastChanged() {
		return _metadataLastChanged;
	}

	public ArrayList<QuestionBase> getQuestions() {
		return _questions;
	}

	public void setQuestions(ArrayList<QuestionBase> value) {
		// Compares references, so passing the same list object again after editing it sends no
		// notification.
		if (value != _questions) {
			_questions = value;
			notify(PropertyQuestions);
		}
	}

	public HashMap<String, String> getAnswersUser() {
		return _answersUser;
	}

	public void setAnswersUser(HashMap<String, String> value) {
		// Unlike the answer setter, replacing the whole map sends no notification.
		_answersUser = value;
	}

	/**
	 * TitleResource
	 */
	@Override
	public ContentResource getTimelineResourceIcon() {
		// The photo stands in as the timeline icon, so a value stored through
		// setTimelineResourceIcon is not returned here.
		return getPhoto();
	}

	public ContentResource getPhoto() {
		return _photo;
	}

	public void setPhoto(ContentResource value) {
		// Compares references; setting the same ContentResource object again does nothing.
		if (value != _photo) {
			_photo = value;
			notify(PropertyPhoto);
		}
	}

	/**
	 * The game getters and setters only store values and notify nothing.
	 */
	public ArrayList<GameResult> getGameResults() {
		return _gameResults;
	}

	public void setGameResults(ArrayList<GameResult> value) {
		_gameResults = value;
	}

	public Integer getGameRanking() {
		return _gameRanking;
	}

	public void setGameRanking(Integer value) {
		_gameRanking = value;
	}

	public Integer getGameNumberOfUsers() {
		return _gameNumberOfUsers;
	}

	public void setGameNumberOfUsers(Integer value) {
		_gameNumberOfUsers = value;
	}

	public Integer getGamePoints() {
		return _gamePoints;
	}

	public void setGamePoints(Integer value) {
		_gamePoints = value;
	}
}
