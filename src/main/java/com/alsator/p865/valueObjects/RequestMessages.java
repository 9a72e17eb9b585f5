/*
 * Request that asks for messages with a Timestamp property; its response returns a timestamp, a
 * list of messages and a list of users, each cast from its own property.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.ArrayList;

public class RequestMessages extends RequestBase
{
  public final static String PropertyTimestamp = "Timestamp";

  public int getTimestamp()
  {
    return getPropertyInt(RequestMessages.PropertyTimestamp);
  }

  public void setTimestamp(int timestamp)
  {
    setPropertyInt(RequestMessages.PropertyTimestamp, timestamp);
  }

  public class ResponseMessages  extends FTResponse
  {
    /**
     * Same key text as the outer PropertyTimestamp; request and response each read Timestamp from
     * their own property store.
     */
    public final static String PropertyTimestamp = "Timestamp";
    public final static String PropertyMessages = "Messages";

    public int getTimestamp()
    {
      return getPropertyInt(ResponseMessages.PropertyTimestamp);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<RequestMessage.ResponseMessage> getMessages()
    {
      return (ArrayList<RequestMessage.ResponseMessage>)getProperty(ResponseMessages.PropertyMessages);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<RequestUser.ResponseUser> getUsers()
    {
      return (ArrayList<RequestUser.ResponseUser>)getProperty("Users");
    }
  }
}
