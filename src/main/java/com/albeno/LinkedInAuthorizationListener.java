/*
 * Reports an authorization outcome: a code, a cancellation, or an error message.
 */
package com.albeno;

public interface LinkedInAuthorizationListener
{
    void onSuccess(String code);

    void onCancel();

    void onFailure(String errorMessage);
}
