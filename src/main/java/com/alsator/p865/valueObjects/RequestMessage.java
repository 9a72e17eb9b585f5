/*
 * Request that carries one message as a ResponseMessage under the Message property. The message
 * stores sender, receiver, role ids, times, text, resource and a data map in its property store,
 * while the read flag is a plain field kept only on the object. Several accessors use wire keys
 * that differ from their method names, so the key inside each accessor, not the method name,
 * decides what is written and read.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;
import jalredor.valueObjects.FTResponseResource;

import java.util.HashMap;

public class RequestMessage extends RequestBase
{
  public ResponseMessage getMessage()
  {
    return (ResponseMessage) getProperty("Message");
  }

  public void setMessage(ResponseMessage message)
  {
    setProperty("Message", message);
  }

  public class ResponseMessage extends FTResponse
  {
    /**
     * Kept outside the property store, so it is not among the message's properties and starts as
     * false.
     */
    private boolean _isRead;

    public int getMessageId()
    {
      return getPropertyInt("MessageId");
    }

    public void setMessageId(int messageId)
    {
      setPropertyInt("MessageId", messageId);
    }

    public String getIdentifier()
    {
      return getPropertyString("Identifier");
    }

    public void setIdentifier(String identifier)
    {
      setPropertyString("Identifier", identifier);
    }

    public boolean getIsDeleted()
    {
      return getPropertyBoolean("IsDeleted");
    }

    /**
     * The user id is the sender: it reads and writes the Sender key.
     */
    public int getUserId()
    {
      return getPropertyInt("Sender");
    }

    public void setUserId(int userId)
    {
      setPropertyInt("Sender", userId);
    }

    /**
     * The target identifier is the receiver, a string under the Receiver key.
     */
    public String getTargetIdentifier()
    {
      return getPropertyString("Receiver");
    }

    public void setTargetIdentifier(String targetIdentifier)
    {
      setPropertyString("Receiver", targetIdentifier);
    }

    /**
     * Role ids are Integer, unlike the int sender id, and are written with setProperty rather than
     * setPropertyInt.
     */
    public Integer getReceiverRoleId()
    {
    	return getPropertyInteger("ReceiverRoleId");
    }
    
    public void setReceiverRoleId(Integer receiverRoleId)
    {
    	setProperty("ReceiverRoleId", receiverRoleId);
    }
    
    public Integer getSenderRoleId()
    {
    	return getPropertyInteger("SenderRoleId");
    }
    
    public void setSenderRoleId(Integer senderRoleId)
    {
    	setProperty("SenderRoleId", senderRoleId);
    }
    
    public int getCreatedOn()
    {
      return getPropertyInt("PropertyCreatedOn");
    }

    public void setCreatedOn(int createdOn)
    {
      setPropertyInt("PropertyCreatedOn", createdOn);
    }

    public int getVisibleFrom()
    {
      return getPropertyInt("VisibleFrom");
    }

    public void setVisibleFrom(int visibleFrom)
    {
      setPropertyInt("VisibleFrom", visibleFrom);
    }

    public String getText()
    {
      return getPropertyString("Text");
    }

    public void setText(String text)
    {
      setPropertyString("Text", text);
    }

    public FTResponseResource getResource()
    {
      return (FTResponseResource) getProperty("Resource");
    }

    public void setResource(FTResponseResource resource)
    {
      setProperty("Resource", resource);
    }

    /**
     * Untyped map: values are Object and must be cast by the caller.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getData()
    {
      return( HashMap<String, Object>) getProperty("Data");
    }

    public void setData(HashMap<String, Object> data)
    {
      setProperty("Data", data);
    }

    public boolean getIsRead()
    {
      return _isRead;
    }

    public void setIsRead(boolean isRead)
    {
      _isRead = isRead;
    }
  }
}
