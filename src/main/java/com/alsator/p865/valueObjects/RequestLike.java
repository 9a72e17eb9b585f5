/*
 * Request that carries one like on a target, held as a ResponseLike under the Like property; that
 * object records the target identifier and class, a creation time and an IsLike flag.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

public class RequestLike extends RequestBase
{
  public ResponseLike getLike()
  {
    // The cast assumes the Like property holds a ResponseLike; any other type throws
    // ClassCastException here.
    return (ResponseLike) getProperty("Like");
  }

  public void setLike(ResponseLike like)
  {
    setProperty("Like", like);
  }

  public class ResponseLike extends FTResponse
  {
    public String getTargetIdentifier()
    {
      return getPropertyString("TargetIdentifier");
    }

    public void setTargetIdentifier(String targetIdentifier)
    {
      setPropertyString("TargetIdentifier", targetIdentifier);
    }

    public String getTargetClass()
    {
      return getPropertyString("TargetClass");
    }

    public void setTargetClass(String targetClass)
    {
      setPropertyString("TargetClass", targetClass);
    }

    /**
     * Creation time is a primitive int, so it has no null state.
     */
    public int getCreatedOn()
    {
      return getPropertyInt("CreatedOn");
    }

    public void setCreatedOn(int createdOn)
    {
      setPropertyInt("CreatedOn", createdOn);
    }

    public boolean getIsLike()
    {
      return getPropertyBoolean("IsLike");
    }

    public void setIsLike(boolean isLike)
    {
      setProperty("IsLike", isLike);
    }
  }
}
