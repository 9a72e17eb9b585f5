/*
 * Request that carries one action code, an optional target identifier and a free-text data string,
 * all kept in the inherited property store under string keys. The constructors call super() and
 * then the same setters a caller would use, so a constructed object and one filled by hand end up
 * with the same properties. The identifier is the one value held in a plain field instead, so it
 * never enters that store and is not among the properties.
 */
package com.alsator.p865.valueObjects;

public class RequestAction extends RequestBase
{
  public final static String PropertyCreatedOn = "CreatedOn";
  public final static String PropertyAction = "Action";
  public final static String PropertyData = "Data";

  private String _identifier;

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public RequestAction()
  {
    super();
  }

  /**
   * Passing a null action unboxes into setAction(int) and throws NullPointerException; the same
   * holds for the three-argument constructor.
   */
  public RequestAction(Integer action)
  {
    super();

    setAction(action);
  }

  public RequestAction(Integer action, String targetIdentifier, String data)
  {
    super();

    setAction(action);
    setTargetIdentifier(targetIdentifier);
    setData(data);
  }

  public String getIdentifier()
  {
    return _identifier;
  }

  public void setIdentifier(String identifier)
  {
    _identifier = identifier;
  }

  public int getCreatedOn()
  {
    return getPropertyInt(RequestAction.PropertyCreatedOn);
  }

  public void setCreatedOn(int createdOn)
  {
    setPropertyInt(RequestAction.PropertyCreatedOn, createdOn);
  }

  public int getAction()
  {
    return getPropertyInt(RequestAction.PropertyAction);
  }

  public void setAction(int action)
  {
    setPropertyInt(RequestAction.PropertyAction, action);
  }

  public String getTargetIdentifier()
  {
    return getPropertyString("TargetIdentifier");
  }

  public void setTargetIdentifier(String targetIdentifier)
  {
    setPropertyString("TargetIdentifier", targetIdentifier);
  }

  public String getData()
  {
    return getPropertyString(RequestAction.PropertyData);
  }

  public void setData(String data)
  {
    setPropertyString(RequestAction.PropertyData, data);
  }
}
