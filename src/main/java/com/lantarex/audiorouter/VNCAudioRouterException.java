/*
 * Carries a router error code, and its message is just that code, e.g. "err 103".
 */
package com.lantarex.audiorouter;

public class VNCAudioRouterException extends Exception {
    public VNCAudioRouterException(int err) {
        errorCode = err;
    }

    @Override
    public String getMessage() {
        return "err " + errorCode;
    }

    public int errorCode = VNCAudioRouter.Error.NONE;
}
