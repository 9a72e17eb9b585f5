/*
 * Request carrying a list of contacts, each a creation time and a user id held in its own message
 * object.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTMessage;

import java.util.List;

public class RequestContact extends RequestBase
{
  @SuppressWarnings("unchecked")
  public List<RequestContactContact> getContacts()
  {
    return (List<RequestContactContact>) getProperty("Contacts");
  }

  public void setContacts(List<RequestContactContact> contacts)
  {
    setProperty("Contacts", contacts);
  }

  /**
   * Static nested class, unlike the other nested classes in these request types, so it can be
   * created without an enclosing RequestContact.
   */
  public static class RequestContactContact extends FTMessage
  {
    public Integer getCreatedOn()
    {
      return getPropertyInteger("CreatedOn");
    }

    public void setCreatedOn(Integer createdOn)
    {
      setProperty("CreatedOn", createdOn);
    }

    public Integer getUserId()
    {
      return getPropertyInteger("UserId");
    }

    public void setUserId(Integer userId)
    {
      setProperty("UserId", userId);
    }
  }
}
