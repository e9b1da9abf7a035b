/*
 * Stand-in for the discovery SDK's exception: a failed request and its error code.
 */
package com.lantarex.discoverysdk;

public class VNCDiscoverySDKException extends Exception {

    public int errorCode;

    public VNCDiscoverySDKException(int errorCode) {
        super("Discovery SDK error " + errorCode);
        this.errorCode = errorCode;
    }
}
