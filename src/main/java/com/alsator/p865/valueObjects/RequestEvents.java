/*
 * Request whose response returns a list of events, each cast to RequestEvent.ResponseEvent from
 * the Events property.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.ArrayList;

public class RequestEvents extends RequestBase
{
  public class ResponseEvents extends FTResponse
  {
    @SuppressWarnings("unchecked")
    public ArrayList<RequestEvent.ResponseEvent> getEvents()
    {
      return (ArrayList<RequestEvent.ResponseEvent>)getProperty("Events");
    }
  }
}
