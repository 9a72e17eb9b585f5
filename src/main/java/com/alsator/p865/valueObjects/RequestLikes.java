/*
 * Request whose response returns a list of likes and a separate LikesGlobal map of string keys to
 * untyped values.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestLikes extends RequestBase
{
  public class ResponseLikes extends FTResponse
  {
    @SuppressWarnings("unchecked")
    public ArrayList<RequestLike.ResponseLike> getLikes()
    {
      return (ArrayList<RequestLike.ResponseLike>)getProperty("Likes");
    }

    /**
     * Values are Object, so callers cast each entry themselves.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getLikesGlobal()
    {
      return (HashMap<String, Object>) getProperty("LikesGlobal");
    }
  }
}
