/*
 * Stand-in for the discovery SDK's entity type (the SDK is its maker's and no registry serves
 * it): a device found by a discoverer, whose values are fetched and posted by key. Only the
 * members that the audio router calls; its caller's discoverer hands in the implementation.
 */
package com.lantarex.discoverysdk;

public interface VNCEntity {

    /** Fetches a value, waiting up to timeout ms (0: the SDK's default). */
    String fetchValueBlocking(String key, int timeout) throws VNCDiscoverySDKException;

    /** Posts a value, waiting up to timeout ms (0: the SDK's default). */
    void postValueBlocking(String key, String value, int timeout) throws VNCDiscoverySDKException;

    /** Fetches a value; the answer arrives in listener.fetchValueResponse. Returns the request id. */
    int fetchValue(VNCEntityValueListener listener, String key, int timeout);

    /** Posts a value; the outcome arrives in listener.postValueOutcome. Returns the request id. */
    int postValue(VNCEntityValueListener listener, String key, String value, int timeout);

    /** Cancels the listener's outstanding requests; each is answered with error 13. */
    void cancelRequests(VNCEntityValueListener listener);

    void addListener(VNCEntityValueListener listener);

    void removeListener(VNCEntityValueListener listener);
}
