/*
 * File request for a single resource named by its hash with extension, plus screen width and
 * height as int properties, on top of the paths and progress from RequestBaseFile.
 */
package com.alsator.p865.valueObjects;

public class RequestResource extends RequestBaseFile
{
  public final static String PropertyHashWithExtension = "HashWithExtension";

  public String getHashWithExtension()
  {
    return getPropertyString(RequestResource.PropertyHashWithExtension);
  }

  public void setHashWithExtension(String hahsWithExtension)
  {
    setPropertyString(RequestResource.PropertyHashWithExtension, hahsWithExtension);
  }

  public int getScreenWidth()
  {
    return getPropertyInt("ScreenWidth");
  }

  public void setScreenWidth(int width)
  {
    setPropertyInt("ScreenWidth", width);
  }

  public int getScreenHeight()
  {
    return getPropertyInt("ScreenHeight");
  }

  public void setScreenHeight(int height)
  {
    setPropertyInt("ScreenHeight", height);
  }
}
