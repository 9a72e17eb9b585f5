/*
 * Reports a share outcome: nothing on success, or an error message.
 */
package com.albeno;

public interface LinkedInShareListener
{
    void onSuccess();

    void onFailure(String errorMessage);
}
