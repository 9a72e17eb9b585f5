/*
 * File request for a project package: inherits paths and progress from RequestBaseFile, adds an
 * IsFileRequest flag, and its response reports an int Timestamp.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

public class RequestProjectPackage extends RequestBaseFile
{
  public static final String PropertyIsFileRequest = "IsFileRequest";

  public boolean getIsFileRequest()
  {
    return getPropertyBoolean(PropertyIsFileRequest);
  }

  /**
   * Stored as a boolean property under the same key that getIsFileRequest reads.
   */
  public void setIsFileRequest(boolean isFileRequest)
  {
    setProperty(PropertyIsFileRequest, isFileRequest);
  }

  public class ResponseProjectPackage extends FTResponse
  {
    public final static String PropertyTimestamp = "Timestamp";

    public int getTimestamp()
    {
      return getPropertyInt(ResponseProjectPackage.PropertyTimestamp);
    }

    public void setTimestamp(int mTimestamp)
    {
      setPropertyInt(ResponseProjectPackage.PropertyTimestamp, mTimestamp);
    }
  }
}
