/*
 * Runs one HTTP request off the UI thread as an AsyncTask and reports start, percent progress and
 * completion to a listener on the UI thread. The caller sets the URL, mode, headers, form fields,
 * file, timeout and method through setters before execute, because doInBackground reads them from
 * these fields. doInBackground sends a multipart or url-encoded body when there is form data or
 * the mode is Upload. It then reads a 2xx response into the file (Download mode with a file set)
 * or into a string. The status code is kept for getResponseCode, and any exception is logged and
 * gives a null result.
 */
package com.alsator.webclient;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class WebClient extends AsyncTask<Void, Integer, String> {
    /**
     * Upload adds a file part and forces a multipart body; Download with a file set streams the
     * response body into that file instead of returning it.
     */
    public enum Modes {
        Download,
        Upload
    }

    /**
     * Chooses the encoding of the form fields; Upload mode still sends multipart whatever this is
     * set to.
     */
    public enum PostMethods {
        MultipartFormData,
        ApplicationXWWWFormUrlencoded
    }

    /**
     * Auto resolves to GET when no form data was added and to POST otherwise, in getRequestMethod.
     */
    public enum RequestMethods {
        Auto,
        POST,
        GET,
        PUT,
        DELETE
    }

    private String _url;
    private Modes _mode;
    private int _timeout;
    private File _file;
    private Object _tag;
    /**
     * Set in doInBackground once the server answers; it stays 0 if the request fails before a
     * status is read.
     */
    private int _responseCode;
    private IWebClientListener _listener;
    /**
     * A HashMap, so fields go into the body in hash order, not insertion order; an empty key in
     * url-encoded mode marks raw body text.
     */
    private HashMap<String, String> _postData;
    /**
     * Applied before the body is built, so a caller-supplied Content-Type takes precedence over
     * the default chosen below.
     */
    private HashMap<String, String> _headers;
    private PostMethods _postMethod;
    private RequestMethods _requestMethod;

    // Constants
    private final String lineEnd = "\r\n";
    private final String twoHyphens = "--";
    /**
     * Used both in the Content-Type header and in every delimiter line, so the two always agree.
     */
    private final String boundary = "*****";
    /**
     * Upper bound on each chunk read from the upload file, one MiB.
     */
    private final int _maxBufferSize = 1024 * 1024;

    /**
     * The listener must be non-null, because each callback calls it without a check; defaults are
     * multipart encoding, Auto method and the timeout below in milliseconds.
     */
    public WebClient(String url, Modes mode, IWebClientListener listener) {
        _postData = new HashMap<String, String>();
        _headers = new HashMap<String, String>();
        _url = url;
        _mode = mode;
        _postMethod = PostMethods.MultipartFormData;
        _requestMethod = RequestMethods.Auto;
        _listener = listener;
        _timeout = 10000;// 10 Seconds
    }

    public File getFile() {
        return _file;
    }

    public void setFile(File file) {
        _file = file;
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public int getTimeout() {
        return _timeout;
    }

    /**
     * Milliseconds, applied to both the connect and the read timeout.
     */
    public void setTimeout(int timeout) {
        _timeout = timeout;
    }

    public PostMethods getPostMethod() {
        return _postMethod;
    }

    public void setPostMethod(PostMethods value) {
        _postMethod = value;
    }

    public void setRequestMethod(RequestMethods value) {
        _requestMethod = value;
    }

    /**
     * Adding an existing key replaces its earlier value.
     */
    public void addPostData(String key, String value) {
        _postData.put(key, value);
    }

    public void addHeader(String key, String value) {
        _headers.put(key, value);
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection client;
        try {
            URL url = new URL(_url);
            client = (HttpURLConnection) url.openConnection();
            client.setUseCaches(false);
            // With redirects off, a 3xx answer is not followed; it fails the 2xx check below and
            // gives a null result.
            client.setInstanceFollowRedirects(false);
            client.setDoInput(true);
            client.setReadTimeout(_timeout);
            client.setConnectTimeout(_timeout);
            // The method must be set before the connection is opened, which happens on
            // getOutputStream or connect below.
            client.setRequestMethod(getRequestMethod());

            // Add Headers
            for (String key : _headers.keySet()) {
                client.setRequestProperty(key, _headers.get(key));
            }

            // A body is written for form data or for Upload mode, so an Upload with no fields
            // still sends the file part.
            if (_postData.size() > 0 || _mode == Modes.Upload) {
                client.setDoOutput(true);
                client.setRequestProperty("Connection", "Keep-Alive");
                // Only fills in Content-Type when the headers did not set one; the else belongs to
                // the inner if.
                if (client.getRequestProperty("Content-Type") == null)
                    if (_postMethod == PostMethods.MultipartFormData
                            || _mode == Modes.Upload)
                        client.setRequestProperty("Content-Type",
                                "multipart/form-data;boundary=" + boundary);
                    else
                        client.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded;");

                // Opening the output stream connects implicitly, so this branch needs no explicit
                // connect.
                DataOutputStream request = new DataOutputStream(
                        client.getOutputStream());

                // Add Post Data
                if (_postData.size() > 0) {
                    // Counts pairs only to place separators; in url-encoded mode {a=1, b=2}
                    // becomes a=1&b=2.
                    int index = 0;
                    for (String key : _postData.keySet()) {
                        if (_postMethod == PostMethods.MultipartFormData) {
                            // Each multipart field is a delimiter line, a Content-Disposition
                            // header, a blank line, the UTF-8 value and a CRLF.
                            request.writeBytes(twoHyphens + boundary + lineEnd);
                            request.writeBytes("Content-Disposition: form-data; name=\"");
                            // Key and value go through getBytes because writeBytes keeps only the
                            // low byte of each char, which would mangle non-ASCII text.
                            request.write(key.getBytes("UTF-8"));
                            request.writeBytes("\"");
                            request.writeBytes(lineEnd);
                            request.writeBytes(lineEnd);
                            request.write(_postData.get(key).getBytes("UTF-8"));
                            request.writeBytes(lineEnd);
                        } else {
                            if (index > 0)
                                request.writeBytes("&");
                            // An empty key means the value is appended to the body as-is, without
                            // a name or encoding.
                            if (key.equals("")) {
                                // Raw Post Data, Written Unencoded
                                request.write(_postData.get(key).getBytes("UTF-8"));
                            } else {
                                // Regular Post Data
                                request.writeBytes(URLEncoder.encode(key,
                                        "UTF-8"));
                                // URLEncoder output is plain ASCII, so writeBytes carries it
                                // unchanged.
                                request.writeBytes("=");
                                request.writeBytes(URLEncoder.encode(
                                        _postData.get(key), "UTF-8"));
                            }
                        }
                        index++;
                    }
                }

                // Add File if In Upload Mode
                if (_mode == Modes.Upload) {
                    // Send Parameter
                    request.writeBytes(twoHyphens + boundary + lineEnd);
                    // The file part is named uploadedfile and carries the file's own name; Upload
                    // mode needs _file to be set.
                    request.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
                            + "filename=\""
                            + _file.getName()
                            + "\""
                            + lineEnd);
                    request.writeBytes(lineEnd);

                    // Create a Buffer of Maximum Size
                    FileInputStream fileInputStream = new FileInputStream(_file);
                    // Chunks are sized from available() and capped; a 2.5 MiB file is sent as 1
                    // MiB, 1 MiB and 0.5 MiB, and then a zero-size read ends the loop.
                    int bytesAvailable = fileInputStream.available();
                    int bufferSize = Math.min(bytesAvailable, _maxBufferSize);

                    byte[] buffer = new byte[bufferSize];

                    // Read File into the Buffer
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    // Loop Through Reading and Read Any Available Bytes
                    while (bytesRead > 0) {
                        request.write(buffer, 0, bufferSize);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, _maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }
                    fileInputStream.close();
                    request.writeBytes(lineEnd);
                }

                // The closing delimiter ends a multipart body; url-encoded bodies get none.
                if (_postMethod == PostMethods.MultipartFormData
                        || _mode == Modes.Upload) {
                    request.writeBytes(twoHyphens + boundary + twoHyphens
                            + lineEnd);
                }
            } else {
                // With no body to send, the connection is opened directly.
                client.connect();
            }

            // Completes the request and blocks until the status line arrives.
            _responseCode = client.getResponseCode();
            // Only 2xx bodies are read; any other status returns null, with the code kept in
            // _responseCode.
            if (_responseCode >= HttpURLConnection.HTTP_OK
                    && _responseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                int contentLength = client.getContentLength();
                InputStream is = client.getInputStream();
                InputStream in = new BufferedInputStream(is);
                long total = 0;
                int count;

                OutputStream out;
                // Download mode with a file writes straight to disk; every other case buffers the
                // body in memory.
                if (_file != null && _mode == Modes.Download) {
                    out = new FileOutputStream(_file);
                } else {
                    out = new ByteArrayOutputStream();
                }
                byte data[] = new byte[1024];
                while ((count = in.read(data)) != -1) {
                    total += count;
                    // Percent of the declared length, for example 512 bytes read of 2048 gives 25.
                    publishProgress((int) (total * 100 / contentLength));
                    out.write(data, 0, count);
                }
                out.flush();

                String result = null;
                // Text is returned only when the body was buffered in memory;
                // ByteArrayOutputStream.toString decodes with the platform default charset.
                if (_file == null || _mode == Modes.Upload) {
                    result = out.toString();
                }
                out.close();
                in.close();
                return result;
            } else {
                return null;
            }
        } catch (Exception e) {
            // Logged under the tag WebClient; the null returned below still reaches onPostExecute
            // and so the listener.
            Log.d("WebClient",
                    e.getMessage() != null ? e.getMessage() : "unknown error");
        }
        return null;
    }

    /**
     * Auto depends only on the form fields, not on the mode.
     */
    private String getRequestMethod() {
        RequestMethods requestMethod = _requestMethod;

        if (requestMethod == RequestMethods.Auto) {
            if (_postData.size() == 0) {
                requestMethod = RequestMethods.GET;
            } else {
                requestMethod = RequestMethods.POST;
            }
        }

        if (requestMethod == RequestMethods.POST) {
            return "POST";
        } else if (requestMethod == RequestMethods.PUT) {
            return "PUT";
        } else if (requestMethod == RequestMethods.DELETE) {
            return "DELETE";
        }

        // GET, and any value not matched above, maps to GET.
        return "GET";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        _listener.onWebClientStarted(this);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // Only the first value of each published batch reaches the listener.
        _listener.onWebClientProgressChanged(this, progress[0]);
    }

    @Override
    protected void onPostExecute(String data) {
        super.onPostExecute(data);

        // data is null on failure, on a non-2xx status, and when the body was saved to a file.
        _listener.onWebClientCompleted(this, data);
    }
}
