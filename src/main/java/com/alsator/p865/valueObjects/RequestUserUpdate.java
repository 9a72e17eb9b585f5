/*
 * Request carrying a whole RequestUser.ResponseUser under the User property; RequestLogin extends
 * it.
 */
package com.alsator.p865.valueObjects;

public class RequestUserUpdate  extends RequestBase
{
  public RequestUser.ResponseUser getUser()
  {
    return (RequestUser.ResponseUser) getProperty("User");
  }

  public void setUser(RequestUser.ResponseUser user)
  {
    setProperty("User", user);
  }
}
