/*
 * Base for the request classes in this package: adds user, project, language, device type and
 * application build accessors over the property store inherited from FTRequest, with each getter
 * reading the same string key its setter writes.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTRequest;

public class RequestBase extends FTRequest
{
  /**
   * Device type code as an int constant; setDeviceType takes an Integer, so it can be passed
   * straight in and read back through getDeviceType.
   */
  public final static int DeviceTypeAndroid = 2;

  public Integer getUserId()
  {
    return getPropertyInteger("UserId");
  }

  public void setUserId(Integer userId)
  {
    setPropertyInt("UserId", userId);
  }

  public Integer getProjectId()
  {
    return getPropertyInteger("ProjectId");
  }

  public void setProjectId(Integer projectId)
  {
    setPropertyInt("ProjectId", projectId);
  }

  public String getLanguageCode()
  {
    return getPropertyString("LanguageCode");
  }

  public void setLanguageCode(String languageCode)
  {
    setProperty("LanguageCode", languageCode);
  }

  public Integer getDeviceType()
  {
    return getPropertyInteger("DeviceType");
  }

  public void setDeviceType(Integer deviceType)
  {
    setProperty("DeviceType", deviceType);
  }

  public String getApplicationBuild()
  {
    return getPropertyString("ApplicationBuild");
  }

  public void setApplicationBuild(String applicationBuild)
  {
    setPropertyString("ApplicationBuild", applicationBuild);
  }
}
