package com.dallavan.client.core.network;

/**
 * Receives the outcome of a ServerRequest on the main thread: the reply body when success is
 * true, else a failure text (ServerRequest.NO_INTERNET, ServerRequest.INTEGRITY_FAILED or another
 * message).
 */
public interface ResponseListener {
    /**
     * The response is never null, because every failure path returns some text.
     */
    void onResponse(boolean success, String response);
}
