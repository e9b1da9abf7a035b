/*
 * Stand-in for the viewer SDK's exception (the SDK is its maker's and no registry serves it):
 * a failed call and its error code, named by VNCViewerSDK.getErrorName.
 */
package com.lantarex.viewersdk;

public class VNCException extends Exception {

    public int errorCode;

    public VNCException(int errorCode) {
        super(VNCViewerSDK.getErrorName(errorCode));
        this.errorCode = errorCode;
    }
}
