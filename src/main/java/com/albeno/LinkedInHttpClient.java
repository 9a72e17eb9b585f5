/*
 * Runs a LinkedIn OAuth 2.0 authorization-code sign-in inside an Activity, then uses the result to
 * get an access token and a basic profile. getAuthorizationCode places a full-screen WebView over
 * the activity's content view and loads the authorization URL, which carries a fresh random state.
 * It watches for the redirect URL and reads the code from it. getAccessToken trades that code for
 * a token, and getProfile reads the id and picture URL with the token, both through WebClient
 * downloads. Calls go in that order, and each result arrives only through the listener passed to
 * the call.
 */
package com.albeno;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alsator.webclient.IWebClientListener;
import com.alsator.webclient.WebClient;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkedInHttpClient
{
    private static final String AMPERSAND = "&";
    /**
     * Percent-encoded space used to join scopes, so scopes a and b become "a%20b".
     */
    private static final String SPACE = "%20";
    private static final String EQUALS = "=";
    private static final String QUESTION_MARK = "?";
    /**
     * Used as the response_type value and also as the name of the query parameter that carries the
     * authorization code in the redirect and in the token request.
     */
    private static final String RESPONSE_TYPE_VALUE = "code";
    private static final String GRANT_TYPE = "authorization_code";
    private static final String AUTHORIZATION_URL = "https://www.linkedin.com/oauth/v2/authorization";
    private static final String ACCESS_TOKEN_URL = "https://www.linkedin.com/oauth/v2/accessToken";
    private static final String RESPONSE_TYPE_PARAM = "response_type";
    private static final String CLIENT_ID_PARAM = "client_id";
    private static final String STATE_PARAM = "state";
    private static final String REDIRECT_URI_PARAM = "redirect_uri";
    private static final String SECRET_KEY_PARAM = "client_secret";
    private static final String SCOPE_PARAM = "scope";
    private static final String GRANT_TYPE_PARAM = "grant_type";

    private LinkedInApplication _application;
    private Activity _activity;
    private ViewGroup _viewGroup;
    /**
     * Random value set on each authorization attempt and checked against the state returned in the
     * redirect.
     */
    private String _state;
    /**
     * Set to null once the redirect is handled, so it only refers to a web view during a login.
     */
    private WebView _webView;

    public LinkedInHttpClient(LinkedInApplication application, Activity activity)
    {
        _application = application;
        _activity = activity;
        // The activity's content root, which holds the login web view while the login runs.
        _viewGroup = (ViewGroup) _activity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    public void getAuthorizationCode(final LinkedInAuthorizationListener listener)
    {
        // A new state on each call, so a redirect carrying an earlier attempt's state fails the
        // check below.
        _state = UUID.randomUUID().toString();
        _webView = new WebView(_activity);
        // MATCH_PARENT on both axes covers the whole content area while the login page is shown.
        _viewGroup.addView(_webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        _webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A prefix match, so the redirect URL with its appended query string is still
                // recognised.
                if (url.startsWith(_application.getRedirectURL()))
                {
                    // the redirect ends the login, so the web view is removed
                    _viewGroup.removeView(_webView);
                    _webView = null;

                    Uri uri = Uri.parse(url);

                    String uriState = uri.getQueryParameter(STATE_PARAM);

                    // A missing or different state is reported as a failure, and no code is read.
                    if (uriState == null || !uriState.equals(_state))
                    {
                        listener.onFailure("State does not match.");

                        return true;
                    }

                    // Read from the query parameter named "code".
                    String authorizationCode = uri.getQueryParameter(RESPONSE_TYPE_VALUE);

                    if (authorizationCode == null)
                    {
                        // a redirect without a code is reported as cancelled
                        listener.onCancel();

                        return true;
                    }

                    listener.onSuccess(authorizationCode);
                }
                else
                {
                    // Any other URL is loaded in the same web view instead of leaving the app.
                    // Returning true below tells the view that this method has handled the load.
                    _webView.loadUrl(url);
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {

            }
        });

        String url = getAuthorizationUrl();
        _webView.loadUrl(url);
    }

    public void getAccessToken(String authorizationCode, final LinkedInAccessListener listener)
    {
        String url = getAccessTokenUrl(authorizationCode);

        WebClient client = new WebClient(url, WebClient.Modes.Download, new IWebClientListener()
        {
            @Override
            public void onWebClientStarted(WebClient webClient)
            {

            }

            @Override
            public void onWebClientProgressChanged(WebClient webClient, Integer value)
            {

            }

            @Override
            public void onWebClientCompleted(WebClient webClient, String value)
            {
                // The body is parsed only for 2xx statuses, so 200 through 299 count as success
                // and any other status reports "Unknown".
                if (webClient.getResponseCode() >= 200 && webClient.getResponseCode() < 300)
                {
                    try
                    {
                        JSONObject json = new JSONObject(value);

                        // A missing expires_in becomes 0, which fails the check below, so a body
                        // such as {"access_token":"x"} is reported as a failure.
                        int expiresIn = json.has("expires_in") ? json.getInt("expires_in") : 0;
                        String accessToken = json.has("access_token") ? json.getString("access_token") : null;

                        if (expiresIn > 0 && accessToken != null)
                        {
                            listener.onSuccess(accessToken);
                        }
                        else
                        {
                            listener.onFailure("No access_token available or expired.");
                        }
                    }
                    catch (Exception ex)
                    {
                        // A body that is not valid JSON ends here, and its parser message becomes
                        // the failure text.
                        listener.onFailure(ex.getMessage());
                    }
                }
                else
                {
                    listener.onFailure("Unknown");
                }
            }
        });

        client.execute();
    }

    public void getProfile(String accessToken, final LinkedInProfileListener listener)
    {
        // The access token goes in the oauth2_access_token query parameter, and the projection
        // asks for id, vanityName and profilePicture.
        String url = "https://api.linkedin.com/v2/me?projection=(id,vanityName,profilePicture(displayImage~:playableStreams))&oauth2_access_token=" + accessToken;

        WebClient client = new WebClient(url, WebClient.Modes.Download, new IWebClientListener()
        {
            @Override
            public void onWebClientStarted(WebClient webClient)
            {

            }

            @Override
            public void onWebClientProgressChanged(WebClient webClient, Integer value)
            {
            }

            @Override
            public void onWebClientCompleted(WebClient webClient, String value)
            {
                if (webClient.getResponseCode() >= 200 && webClient.getResponseCode() < 300)
                {
                    LinkedInProfile profile;

                    try
                    {
                        profile = new LinkedInProfile();

                        JSONObject json = new JSONObject(value);

                        // Each step is null when the previous one or its key is missing, so an
                        // absent picture gives a null URL instead of an exception.
                        JSONObject profilePicture = json.has("profilePicture") ? json.getJSONObject("profilePicture") : null;
                        JSONObject displayImage = profilePicture != null && profilePicture.has("displayImage~") ? profilePicture.getJSONObject("displayImage~") : null;
                        JSONArray elements = displayImage != null && displayImage.has("elements") ? displayImage.getJSONArray("elements") : null;
                        // Takes the last element, for example index 2 when there are three
                        // elements. The last identifier of that element is chosen the same way
                        // below.
                        JSONObject lastElement = elements != null && elements.length() > 0 ? elements.getJSONObject(elements.length() - 1) : null;
                        JSONArray identifiers = lastElement != null && lastElement.has("identifiers") ? lastElement.getJSONArray("identifiers") : null;
                        JSONObject lastIdentifier = identifiers != null && identifiers.length() > 0 ? identifiers.getJSONObject(identifiers.length() - 1) : null;
                        String url = lastIdentifier != null && lastIdentifier.has("identifier") ? lastIdentifier.getString("identifier") : null;

                        // The id is stored as null when the response has no "id" key.
                        profile.getFields().put(LinkedInProfile.FIELD_ID, json.has("id") ? json.getString("id") : null);
                        profile.getFields().put(LinkedInProfile.FIELD_PICTUREURL, url);
                    }
                    catch (Exception ex)
                    {
                        listener.onFailure(ex.getMessage());

                        // The return stops onSuccess from also firing after a parse failure.
                        return;
                    }

                    listener.onSuccess(profile);
                }
                else
                {
                    // A failure outside 2xx passes the bare status code as text, for example
                    // "401".
                    listener.onFailure(String.valueOf(webClient.getResponseCode()));
                }
            }
        });

        client.execute();
    }

    private String getAuthorizationUrl()
    {
        // The query is built by concatenation in a fixed order. For example, state abc gives
        // "...authorization?response_type=code&client_id=…&state=abc&redirect_uri=…&scope=…".
        String authorizationUrl = AUTHORIZATION_URL + QUESTION_MARK + RESPONSE_TYPE_PARAM + EQUALS + RESPONSE_TYPE_VALUE;
        authorizationUrl += AMPERSAND + CLIENT_ID_PARAM + EQUALS + _application.getClientId();
        authorizationUrl += AMPERSAND + STATE_PARAM + EQUALS + _state;
        authorizationUrl += AMPERSAND + REDIRECT_URI_PARAM + EQUALS + _application.getRedirectURL();
        authorizationUrl += AMPERSAND + SCOPE_PARAM + EQUALS + TextUtils.join(SPACE, _application.getGrantedAccess());

        return authorizationUrl;
    }

    private String getAccessTokenUrl(String authorizationCode)
    {
        String accessTokenUrl = ACCESS_TOKEN_URL + QUESTION_MARK + GRANT_TYPE_PARAM + EQUALS + GRANT_TYPE;
        // The authorization code goes under the "code" parameter. The client secret is added below
        // as a query parameter in the same URL.
        accessTokenUrl += AMPERSAND + RESPONSE_TYPE_VALUE + EQUALS + authorizationCode;
        accessTokenUrl += AMPERSAND + CLIENT_ID_PARAM + EQUALS + _application.getClientId();
        accessTokenUrl += AMPERSAND + REDIRECT_URI_PARAM + EQUALS + _application.getRedirectURL();
        accessTokenUrl += AMPERSAND + SECRET_KEY_PARAM + EQUALS + _application.getClientSecret();

        return accessTokenUrl;
    }
}
