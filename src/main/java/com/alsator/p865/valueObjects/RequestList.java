/*
 * Request that batches other requests into one list under the Requests property; its response
 * returns a list of FTResponse objects cast from the Responses property.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.ArrayList;

public class RequestList extends RequestBase
{
  /**
   * Same text as the literal used by getRequests and setRequests; the two must stay equal for the
   * constant to name this property.
   */
  public final static String PropertyRequests = "Requests";

  @SuppressWarnings("unchecked")
  public ArrayList<RequestBase> getRequests()
  {
    return (ArrayList<RequestBase>) getProperty("Requests");
  }

  public void setRequests(ArrayList<RequestBase> requests)
  {
    setProperty("Requests", requests);
  }

  public class ResponseList extends FTResponse
  {
    @SuppressWarnings("unchecked")
    public ArrayList<FTResponse> getResponses()
    {
      return (ArrayList<FTResponse>) getProperty("Responses");
    }
  }
}
