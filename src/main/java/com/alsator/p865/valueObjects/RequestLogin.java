/*
 * Login request built on RequestUserUpdate, so it also carries the User property, and adds
 * identifier and password string properties.
 */
package com.alsator.p865.valueObjects;

public class RequestLogin extends RequestUserUpdate
{
  public String getIdentifier()
  {
    return getPropertyString("Identifier");
  }

  public void setIdentifier(String identifier)
  {
    setPropertyString("Identifier", identifier);
  }

  public String getPassword()
  {
    return getPropertyString("Password");
  }

  public void setPassword(String password)
  {
    setPropertyString("Password", password);
  }
}
