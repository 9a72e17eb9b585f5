/*
 * Request whose response lists chatbot sessions, read from the Sessions property and cast to the
 * session type declared in RequestChatbotUpdate.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.ArrayList;

public class RequestChatbot extends RequestBase
{
  public class ResponseChatbot extends FTResponse
  {
    @SuppressWarnings("unchecked")
    public ArrayList<RequestChatbotUpdate.RequestChatbotSession> getSessions()
    {
      return (ArrayList<RequestChatbotUpdate.RequestChatbotSession>)getProperty("Sessions");
    }
  }
}
