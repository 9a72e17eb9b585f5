/*
 * Callback that receives either an access token string or an error message.
 */
package com.albeno;

public interface LinkedInAccessListener
{
    void onSuccess(String accessToken);

    void onFailure(String errorMessage);
}
