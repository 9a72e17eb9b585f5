/*
 * Request that carries one event, a ResponseEvent stored under the Event property; the event keeps
 * its identifier, class name, timestamp and agenda flag in its own property store.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

public class RequestEvent extends RequestBase
{
  public ResponseEvent getEvent()
  {
    return (ResponseEvent) getProperty("Event");
  }

  public void setEvent(ResponseEvent event)
  {
    setProperty("Event", event);
  }

  public class ResponseEvent extends FTResponse
  {
    public String getIdentifier()
    {
      return getPropertyString("Identifier");
    }

    public void setIdentifier(String identifier)
    {
      setPropertyString("Identifier", identifier);
    }

    public String getClassName()
    {
      // The class name travels under the key Class, not ClassName.
      return getPropertyString("Class");
    }

    public void setClassName(String className)
    {
      setProperty("Class", className);
    }

    public Integer getTimestamp()
    {
      return getPropertyInteger("Timestamp");
    }

    public void setTimestamp(Integer timestamp)
    {
      setProperty("Timestamp", timestamp);
    }

    /**
     * Returned as a primitive boolean, so this getter gives no separate unset state.
     */
    public boolean getIsInAgenda()
    {
      return getPropertyBoolean("IsInAgenda");
    }

    public void setIsInAgenda(boolean isInAgenda)
    {
      setProperty("IsInAgenda", isInAgenda);
    }
  }
}
