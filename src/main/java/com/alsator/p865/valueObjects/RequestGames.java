/*
 * Request whose response holds results as a two-level map from string keys to string keys to
 * ResponseResult objects, each with a count, a badge and points.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.HashMap;

public class RequestGames extends RequestBase
{
  public class ResponseGames extends FTResponse
  {
    @SuppressWarnings("unchecked")
    public HashMap<String, HashMap<String, ResponseResult>> getResults()
    {
      return (HashMap<String, HashMap<String, ResponseResult>>) getProperty("Results");
    }
  }

  public class ResponseResult extends FTResponse
  {
    /**
     * Declared as Integer but read through getPropertyInt, as are badge and points below.
     */
    public Integer getCount()
    {
      return getPropertyInt("Count");
    }

    public Integer getBadge()
    {
      return getPropertyInt("Badge");
    }

    public Integer getPoints()
    {
      return getPropertyInt("Points");
    }
  }
}
