/*
 * Request carrying one token string under the Token property.
 */
package com.alsator.p865.valueObjects;

public class RequestPush extends RequestBase
{
  public String getToken()
  {
    return getPropertyString("Token");
  }

  public void setToken(String token)
  {
    setPropertyString("Token", token);
  }
}
