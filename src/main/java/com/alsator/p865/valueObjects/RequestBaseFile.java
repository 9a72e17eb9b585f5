/*
 * Abstract base for requests that move files: keeps a download path, an upload path and a transfer
 * progress value in plain fields rather than the property store, and reports progress changes
 * through notify.
 */
package com.alsator.p865.valueObjects;

import java.io.File;

public abstract class RequestBaseFile extends RequestBase
{
  public static final String ProgressProperty = "progress";

  private float _progress;
  private File _downloadPath;
  private File _uploadPath;

  public float getProgress()
  {
    return _progress;
  }

  public void setProgress(float progress)
  {
    // Equal values return before notify, so setting 0.5 twice reports once, while 0.5 then 0.75
    // reports old 0.5 and new 0.75; NaN never equals itself and is reported on every call.
    if (progress == _progress) return;

    float oldProgress = _progress;
    _progress = progress;

    notify(RequestBaseFile.ProgressProperty, oldProgress, _progress);
  }

  public File getDownloadPath()
  {
    return _downloadPath;
  }

  public void setDownloadPath(File downloadPath)
  {
    _downloadPath = downloadPath;
  }

  public File getUploadPath()
  {
    return _uploadPath;
  }

  public void setUploadPath(File uploadPath)
  {
    _uploadPath = uploadPath;
  }
}
