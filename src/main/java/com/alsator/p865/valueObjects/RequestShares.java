/*
 * Request whose response returns a Shares map of string keys to untyped values that callers cast
 * themselves.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.HashMap;

public class RequestShares  extends RequestBase
{
  public class ResponseShares extends FTResponse
  {
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getShares()
    {
      return (HashMap<String, Object>) getProperty("Shares");
    }
  }
}
