package com.dallavan.client.core.hash;

import com.telvero.rdserivejni.RdsHashInterface;

/**
 * Holds the native interface a request is signed with; the session key and HMAC of the request
 * are read from the same instance after signing.
 */
public class HashSigner {
    /**
     * Signing and reading back the session key and HMAC must use the same instance, so replace it
     * only between requests.
     */
    public RdsHashInterface hashInterface;
}
