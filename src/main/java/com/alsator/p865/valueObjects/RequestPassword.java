/*
 * Request carrying one mail address under the Mail property.
 */
package com.alsator.p865.valueObjects;

public class RequestPassword extends RequestBase
{
  public String getMail()
  {
    return getPropertyString("Mail");
  }

  public void setMail(String mail)
  {
    setProperty("Mail", mail);
  }
}
