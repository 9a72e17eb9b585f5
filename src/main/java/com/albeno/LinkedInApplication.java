/*
 * Holds the redirect URL, client id, client secret and granted access list given to the
 * constructor; with no setters, new values need a new instance.
 */
package com.albeno;

public class LinkedInApplication
{
    private String _redirectURL;
    private String _clientId;
    private String _clientSecret;
    private String[] _grantedAccess;

    public LinkedInApplication(String redirectURL, String clientId, String clientSecret, String[] grantedAccess)
    {
        _redirectURL = redirectURL;
        _clientId = clientId;
        _clientSecret = clientSecret;
        _grantedAccess = grantedAccess;
    }

    public String getRedirectURL()
    {
        return _redirectURL;
    }

    public String getClientId()
    {
        return _clientId;
    }

    public String getClientSecret()
    {
        return _clientSecret;
    }

    /**
     * Returns the stored array reference, so element changes by any holder are seen here.
     */
    public String[] getGrantedAccess() { return _grantedAccess; }
}
