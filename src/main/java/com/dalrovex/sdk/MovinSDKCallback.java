package com.dalrovex.sdk;

/**
 * Receives the outcome of MovinSDK.initialize; exception is null on success.
 */
public interface MovinSDKCallback {
    void initialized(boolean success, Exception exception);
}
