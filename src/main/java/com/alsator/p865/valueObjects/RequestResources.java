/*
 * File request carrying a list of strings under the Files property, with paths and progress from
 * RequestBaseFile.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;

public class RequestResources extends RequestBaseFile
{
  @SuppressWarnings("unchecked")
  public ArrayList<String> getFiles()
  {
    return (ArrayList<String>)getProperty("Files");
  }

  public void setFiles(ArrayList<String> files)
  {
    setProperty("Files", files);
  }
}
