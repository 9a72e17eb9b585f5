/*
 * Callbacks a WebClient fires on the UI thread for start, percent progress, and completion with
 * the response text.
 */
package com.alsator.webclient;

public interface IWebClientListener {
    void onWebClientStarted(WebClient webClient);

    void onWebClientProgressChanged(WebClient webClient, Integer progress);

    void onWebClientCompleted(WebClient webClient, String data);
}
