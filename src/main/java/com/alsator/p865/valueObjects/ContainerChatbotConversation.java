/*
 * Chatbot conversation container that pairs raw property strings with typed fields. The start and
 * end of the trigger window, the play-multiple flag and the linked-only flag each have a getter
 * that reads the raw text from the content properties, plus a typed field set separately. It also
 * holds an answer command, a session identifier, a collection of visible items and the current
 * answer choices.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.util.ArrayList;
import java.util.Date;

public class ContainerChatbotConversation
        extends ContainerBase
{

    private ICommand _commandAnswer;
    public ICommand getCommandAnswer() { return _commandAnswer; }
    public void setCommandAnswer(ICommand value) { _commandAnswer = value; }

    private String _identifierSession;
    public String getIdentifierSession() { return _identifierSession; }
    public void setIdentifierSession(String value) { _identifierSession = value; }

    public String getTriggeredAfterString() {
        return readProperty("TriggeredAfter");
    }

    /**
     * Typed value filled by callers; getTriggeredAfterString is not parsed into it here, and the
     * same holds for the until date and both flags.
     */
    private Date _triggeredAfter;
    public Date getTriggeredAfter() { return _triggeredAfter; }
    public void setTriggeredAfter(Date value) { _triggeredAfter = value; }

    public String getTriggeredUntilString() {
        return readProperty("TriggeredUntil");
    }

    private Date _triggeredUntil;
    public Date getTriggeredUntil() { return _triggeredUntil; }
    public void setTriggeredUntil(Date value) { _triggeredUntil = value; }

    public String getIsMultipleString() {
        return readProperty("PlayMultiple");
    }

    private boolean _isMultiple;
    public boolean isIsMultiple() { return _isMultiple; }
    public void setIsMultiple(boolean value) { _isMultiple = value; }

    private boolean _isLinkedOnly;
    public boolean isIsLinkedOnly() { return _isLinkedOnly; }
    public void setIsLinkedOnly(boolean value) { _isLinkedOnly = value; }

    public String getIsLinkedOnlyString() {
        return readProperty("LinkedOnly");
    }

    /**
     * Created with the object and never reassigned here, so anyone holding the collection keeps
     * seeing later changes to it.
     */
    private ObservableCollection<Object> _itemsVisible = new ObservableCollection<Object>();
    public ObservableCollection<Object> getItemsVisible() {
        return _itemsVisible;
    }

    public static final String PropertyAvailableAnswers = "availableAnswers";

    private ArrayList<ContainerChatbotAnswerBase> _availableAnswers;
    public ArrayList<ContainerChatbotAnswerBase> getAvailableAnswers() { return _availableAnswers; }
    /**
     * Notifies on every call, including when the same list or null is passed again, so listeners
     * re-read the answers each time.
     */
    public void setAvailableAnswers(ArrayList<ContainerChatbotAnswerBase> value) {
        _availableAnswers = value;

        notify(PropertyAvailableAnswers);
    }

}
