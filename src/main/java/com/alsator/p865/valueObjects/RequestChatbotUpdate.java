/*
 * Request that sends chatbot data: a list of sessions and a map of answer lists, each set and read
 * as one whole property and returned by cast. The session and answer classes are inner, non-static
 * classes, so creating one needs an enclosing RequestChatbotUpdate, for example update.new
 * RequestChatbotSession().
 */
package com.alsator.p865.valueObjects;

import jalredor.FTMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestChatbotUpdate extends RequestBase
{
  /**
   * The cast is unchecked: a list holding other element types passes here and fails only when one
   * of its elements is used as a session.
   */
  @SuppressWarnings("unchecked")
  public ArrayList<RequestChatbotSession> getSessions()
  {
    return (ArrayList<RequestChatbotSession>) getProperty("Sessions");
  }

  public void setSessions(ArrayList<RequestChatbotSession> sessions)
  {
    setProperty("Sessions", sessions);
  }

  /**
   * Each string key maps to a whole list of answers, and the map is set and read as a single
   * property.
   */
  @SuppressWarnings("unchecked")
  public HashMap<String, ArrayList<RequestChatbotAnswer>> getAnswers()
  {
    return (HashMap<String, ArrayList<RequestChatbotAnswer>>) getProperty("Answers");
  }

  public void setAnswers(HashMap<String, ArrayList<RequestChatbotAnswer>> answers)
  {
    setProperty("Answers", answers);
  }

  /**
   * Session record: project id, user id, session and conversation identifiers, and start and end
   * times, all held as Integer or String values in the session's own property store.
   */
  public class RequestChatbotSession extends FTMessage
  {
    public Integer getProjectId()
    {
      return getPropertyInteger("ProjectId");
    }

    public void setProjectId(Integer projectId)
    {
      setProperty("ProjectId", projectId);
    }

    public Integer getUserId()
    {
      return getPropertyInteger("UserId");
    }

    public void setUserId(Integer userId)
    {
      setProperty("UserId", userId);
    }

    public String getIdentifier()
    {
      return getPropertyString("Identifier");
    }

    public void setIdentifier(String identifier)
    {
      setProperty("Identifier", identifier);
    }

    public String getIdentifierConversation()
    {
      return getPropertyString("IdentifierConversation");
    }

    public void setIdentifierConversation(String identifierConversation)
    {
      setProperty("IdentifierConversation", identifierConversation);
    }

    public Integer getStartedOn()
    {
      return getPropertyInteger("StartedOn");
    }

    public void setStartedOn(Integer startedOn)
    {
      setProperty("StartedOn", startedOn);
    }

    public Integer getEndedOn()
    {
      return getPropertyInteger("EndedOn");
    }

    public void setEndedOn(Integer endedOn)
    {
      setProperty("EndedOn", endedOn);
    }
  }

  /**
   * Answer record: message identifier, answer identifier and value go into the property store,
   * while the identifier is a plain field and so is not among the properties.
   */
  public class RequestChatbotAnswer extends FTMessage
  {
    private String _identifier;

    public String getIdentifier()
    {
      return _identifier;
    }

    public void setIdentifier(String identifier)
    {
      _identifier = identifier;
    }

    public String getIdentifierMessage()
    {
      return getPropertyString("IdentifierMessage");
    }

    public void setIdentifierMessage(String identifierMessage)
    {
      setProperty("IdentifierMessage", identifierMessage);
    }

    public String getIdentifierAnswer()
    {
      return getPropertyString("IdentifierAnswer");
    }

    public void setIdentifierAnswer(String identifierAnswer)
    {
      setProperty("IdentifierAnswer", identifierAnswer);
    }

    public String getValue()
    {
      return getPropertyString("Value");
    }

    public void setValue(String value)
    {
      setProperty("Value", value);
    }
  }
}
