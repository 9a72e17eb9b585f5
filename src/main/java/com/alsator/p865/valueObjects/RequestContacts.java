/*
 * Request whose response returns contacts as a plain list of Integer values cast from the Contacts
 * property.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.List;

public class RequestContacts extends RequestBase
{
  public class ResponseContacts extends FTResponse
  {
    @SuppressWarnings("unchecked")
    public List<Integer> getContacts()
    {
      return (List<Integer>) getProperty("Contacts");
    }
  }
}
