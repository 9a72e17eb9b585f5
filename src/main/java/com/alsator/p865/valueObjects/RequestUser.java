/*
 * Request whose response describes a user: ResponseUser holds identity, role, confirmation and
 * deletion flags, a photo, and lists of projects, metadata entries and questions. Each nested type
 * reads its own property store, and the lists are cast from untyped properties, so their element
 * types rest on how the response was filled. All nested classes are inner, non-static classes, so
 * creating one needs an outer instance, such as user.new ResponseQuestion().
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;
import jalredor.valueObjects.FTResponseResource;

import java.util.ArrayList;

public class RequestUser extends RequestBase
{
  public class ResponseUser extends FTResponse
  {
    public final static int StatusCodeIsNullified = 1;
    public final static int StatusCodeNoProjectsAvailable = 2;

    /**
     * The user id travels under the key Id, as do the project and metadata ids below.
     */
    public Integer getUserId()
    {
      return getPropertyInteger("Id");
    }

    public void setUserId(Integer userId)
    {
      setProperty("Id", userId);
    }

    public String getIdentifier()
    {
      return getPropertyString("Identifier");
    }

    public void setIdentifier(String identifier)
    {
      setProperty("Identifier", identifier);
    }

    /**
     * Role id can only be read here, with no matching setter, unlike user id and identifier.
     */
    public Integer getRoleId()
    {
      return getPropertyInteger("RoleId");
    }

    public boolean getIsConfirmed()
    {
      return getPropertyBoolean("IsConfirmed");
    }

    public void setIsConfirmed(boolean isConfirmed)
    {
      setProperty("IsConfirmed", isConfirmed);
    }

    /**
     * Deletion flag, read-only and returned as a primitive boolean.
     */
    public boolean getIsDeleted()
    {
      return getPropertyBoolean("IsDeleted");
    }

    public FTResponseResource getPhoto()
    {
      return (FTResponseResource) getProperty("Photo");
    }

    public void setPhoto(FTResponseResource photo)
    {
      setProperty("Photo", photo);
    }

    /**
     * Projects can only be read, unlike metadata and questions, which have setters.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<ResponseProject> getProjects()
    {
      return (ArrayList<ResponseProject>)getProperty("Projects");
    }

    @SuppressWarnings("unchecked")
    public ArrayList<ResponseMetadata> getMetadatas()
    {
      return (ArrayList<ResponseMetadata>)getProperty("Metadatas");
    }

    public void setMetadatas(ArrayList<ResponseMetadata> metadatas)
    {
      setProperty("Metadatas", metadatas);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<ResponseQuestion> getQuestions()
    {
      return (ArrayList<ResponseQuestion>)getProperty("Questions");
    }

    public void setQuestions(ArrayList<ResponseQuestion> questions)
    {
      setProperty("Questions", questions);
    }
  }

  /**
   * Project entry, read-only: id under Id, identifier, name, start and end times as Integer, two
   * color strings, location and two feature flags.
   */
  public class ResponseProject extends FTResponse
  {
    public Integer getProjectId()
    {
      return getPropertyInteger("Id");
    }

    public String getIdentifier()
    {
        return getPropertyString("Identifier");
    }

    public String getName()
    {
      return getPropertyString("Name");
    }

    public Integer getStartsOn()
    {
      return getPropertyInteger("StartsOn");
    }

    public Integer getEndsOn()
    {
      return getPropertyInteger("EndsOn");
    }

    public String getColor1()
    {
      return getPropertyString("Color1");
    }

    public String getColor2()
    {
      return getPropertyString("Color2");
    }

    public String getLocation()
    {
      return getPropertyString("Location");
    }

    /**
     * Feature flags come back as primitive boolean, so an unset flag gives no null.
     */
    public boolean getSupportsGamification()
    {
      return getPropertyBoolean("SupportsGamification");
    }

    public boolean getSupportsQRCode()
    {
      return getPropertyBoolean("SupportsQRCode");
    }
  }

  /**
   * Metadata entry: id and value can be set, while name is read-only.
   */
  public class ResponseMetadata extends FTResponse
  {
    public Integer getId()
    {
      return getPropertyInteger("Id");
    }

    public void setId(Integer id)
    {
      setProperty("Id", id);
    }

    public String getName()
    {
      return getPropertyString("Name");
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

  /**
   * Question entry: type ids, text, condition, a single answer string and a list of answer
   * choices; only identifier, answer and answers have setters.
   */
  public class ResponseQuestion extends FTResponse
  {
    public Integer getTypeId()
    {
      return getPropertyInteger("TypeId");
    }

    public String getIdentifier()
    {
      return getPropertyString("Identifier");
    }

    public void setIdentifier(String identifier)
    {
      setProperty("Identifier", identifier);
    }

    public String getText()
    {
      return getPropertyString("Text");
    }

    public String getCondition()
    {
      return getPropertyString("Condition");
    }

    public String getAnswer()
    {
      return getPropertyString("Answer");
    }

    /**
     * Declared Integer but read through getPropertyInt, as are the date, keyboard and input type
     * ids below, while TypeId uses getPropertyInteger.
     */
    public Integer getSelectTypeId()
    {
      return getPropertyInt("SelectTypeId");
    }

    /**
     * Sets the single Answer string; the list of choices is a separate property under Answers.
     */
    public void setAnswer(String answer)
    {
      setProperty("Answer", answer);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<ResponseQuestionAnswer> getAnswers()
    {
      return (ArrayList<ResponseQuestionAnswer>)getProperty("Answers");
    }

    public void setAnswers(ArrayList<ResponseQuestionAnswer> answers)
    {
      setProperty("Answers", answers);
    }

    public Integer getDateTypeId()
    {
      return getPropertyInt("DateTypeId");
    }

    public Integer getKeyboardTypeId()
    {
      return getPropertyInt("KeyboardTypeId");
    }

    public Integer getInputTypeId()
    {
      return getPropertyInt("InputTypeId");
    }
  }

  /**
   * One answer choice with a settable identifier and a read-only text.
   */
  public class ResponseQuestionAnswer extends FTResponse
  {
    public String getIdentifier()
    {
      return getPropertyString("Identifier");
    }

    public void setIdentifier(String identifier)
    {
      setProperty("Identifier", identifier);
    }

    public String getText()
    {
      return getPropertyString("Text");
    }
  }
}
