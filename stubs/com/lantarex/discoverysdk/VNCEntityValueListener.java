/*
 * Stand-in for the discovery SDK's entity listener: the calls that an entity makes to the
 * audio router.
 */
package com.lantarex.discoverysdk;

public interface VNCEntityValueListener {

    void changed(VNCEntity entity);

    void disappeared(VNCEntity entity);

    void fetchValueResponse(VNCEntity entity, int requestId, String key, int errCode, String value);

    void postValueOutcome(VNCEntity entity, int requestId, String key, String value, int errCode);
}
