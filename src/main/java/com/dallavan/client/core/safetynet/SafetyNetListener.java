package com.dallavan.client.core.safetynet;

/**
 * Outcome of a SafetyNet attestation: the two verdicts, or an error code with its text.
 */
public interface SafetyNetListener {
    void onSafetyNetResult(boolean basicIntegrity, boolean ctsProfileMatch);

    /**
     * statusCode 999 means the Play-services client could not connect.
     */
    void onSafetyNetError(int statusCode, String message);
}
