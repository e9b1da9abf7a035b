package com.lantarex.audiorouter;

import com.lantarex.discoverysdk.VNCDiscoverySDKException;
import com.lantarex.discoverysdk.VNCEntity;
import com.lantarex.discoverysdk.VNCEntityValueListener;

import java.util.Enumeration;
import java.util.Hashtable;

// MirrorLink Usage: routes audio links through the applications advertised by
// a MirrorLink entity.
// Protocol bits: 2 BT HFP, 4 BT A2DP, 8 RTP out, 16 RTP in, 32 RTP voice command.
class MirrorLinkUsage extends Usage implements VNCEntityValueListener {
    // Values used by the MirrorLink endpoint for audio remoting
    private static final String RESOURCE_UNACCESIBLE = "NA";
    private static final String VOICE_COMMAND_CATEGORY = "0xF0000010";
    private static final String REMOTING_DIRECTION_OUT = "out";
    private static final String REMOTING_DIRECTION_IN = "in";
    private static final String REMOTING_DIRECTION_BI = "bi";
    private static final String BTHFP_PROTOCOL_ID = "BTHFP";
    private static final String BTA2DP_PROTOCOL_ID = "BTA2DP";
    private static final String RTP_PROTOCOL_ID = "RTP";
    // Device in case of MirrorLink.
    private VNCEntity mMlEntity = null;

    // Bitmasks of protocols at the various stages of link setup: requested
    // for launch, waiting for their application to terminate, and configured
    // in the client profile.
    private int mRequestedProtocols = 0;
    private int mWaitingToTerminateProtocols = 0;
    private int mConfiguredProtocols = 0;

    // All the known information related to protocols for this MirrorLink
    // device. If we don't have an entry in this hashtable for a specific
    // protocol, the protocol is not supported. ProtocolInfo may be a subclass
    // carrying extra information for the protocol.
    private Hashtable<Integer, ProtocolInfo> mProtocols = new Hashtable<Integer, ProtocolInfo>();

    // Creates the MirrorLinkUsage for an entity. The entity provided is
    // expected to be of type "mirrorlink".
    public MirrorLinkUsage(VNCAudioRouterImpl router, VNCEntity entity) throws VNCAudioRouterException {
        super(router);

        // Is this entity a mirrorlink entity?
        try {
            // The blocking fetch is done before the listener is registered. A non-mirrorlink
            // entity therefore never gets this object as a listener.
            String type = entity.fetchValueBlocking("type", 0);
            if (!"mirrorlink".equals(type)) {
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                            "Entity is not of mirrorlink type, type='" + type + "'");
                throw new VNCAudioRouterException(VNCAudioRouter.Error.INVALID_PARAMETER);
            }
        } catch (VNCDiscoverySDKException e) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Unable to retrieve type of the entity, " + e.getMessage());
            throw new VNCAudioRouterException(VNCAudioRouter.Error.INVALID_PARAMETER);
        }

        // This class is listening for entity to disappear, this can also be
        // a possible way the AR was pointing to that entity, disappeared and the
        // same device has re-appeared. In this case we still want to know the
        // updates.
        entity.addListener(this);

        mMlEntity = entity;
    }

    // Called if the entity associated to this object has disappeared, or on
    // VNCAudioRouter shutdown.
    @Override
    public void destroy() {
        // Requests are cancelled before the listener is removed. Cancelled callbacks then arrive
        // with code 13 and are ignored.
        if (mMlEntity != null) {
            mMlEntity.cancelRequests(this);
            mMlEntity.removeListener(this);
        }

        mMlEntity = null;

        super.destroy();
    }

    // Requests the application list from the mirrorlink endpoint. Based on the
    // "remotingInfo" field for each application we determine the protocol type
    // and store additional information regarding the protocol.
    @Override
    public void getAvailableProtocols() throws VNCAudioRouterException {
        VNCEntity entity = getEntity();
        if (entity == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Unable to get available protocols, entity not available");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_FOUND);
        }

        entity.fetchValue(this, "appList", -1);
    }

    // Not supported by the MirrorLink extension.
    @Override
    public void checkBluetoothConnection() throws VNCAudioRouterException {
        mRouter.log(VNCAudioRouter.LogSeverity.INFO,
                    "The ML extension does not support checkBluetoothConnection at the moment");
        throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_SUPPORTED);
    }

    // See VNCAudioRouter.addLinks.
    // The applications behind the requested protocols are terminated first.
    // Once a termination outcome arrives, the client profile is fetched and
    // set, and the protocols are then launched.
    @Override
    public void addLinks(int linkTypes) throws VNCAudioRouterException {
        VNCEntity entity = getEntity();
        if (entity == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Unable to add links, entity not available");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_FOUND);
        } else if (linkTypes == 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "No protocols specified for addLinks");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.INVALID_PARAMETER);
        } else if ((~getSupportedProtocols() & linkTypes) != 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Unable to addLinks, the following protocols are not supported " + (~getSupportedProtocols() & linkTypes));
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_SUPPORTED);
        }

        // The requested bits are first recorded as waiting for termination. When each
        // terminateApplication outcome arrives, reportLinkRemovedOutcome moves them to the
        // requested set and fetches the client profile. So an added link is always torn down and
        // relaunched, even if it was not running before.
        setWaitingToTerminateProtocols(linkTypes);
        mRouter.log(VNCAudioRouter.LogSeverity.DEBUG, "Requesting links for protocols: " + linkTypes);
        // The entity was already checked above, so these checks repeat with the same result. A
        // failed termination still re-adds the protocol, because reportLinkRemovedOutcome
        // re-requests waiting bits regardless of errCode.
        removeLinks(linkTypes);
    }

    // See VNCAudioRouter.removeLinks.
    @Override
    public void removeLinks(int linkTypes) throws VNCAudioRouterException {
        VNCEntity entity = getEntity();
        if (entity == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Unable to remove links, entity not available");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_FOUND);
        } else if (linkTypes == 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "No protocols specified for removeLinks");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.INVALID_PARAMETER);
        } else if ((~getSupportedProtocols() & linkTypes) != 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Unable to removeLinks, the following protocols are not supported " + (~getSupportedProtocols() & linkTypes));
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_SUPPORTED);
        }

        // Terminate the application behind each requested protocol.
        if ((linkTypes & VNCAudioRouter.Protocol.BT_HFP) == VNCAudioRouter.Protocol.BT_HFP) {
            stopProtocol(entity, VNCAudioRouter.Protocol.BT_HFP);
        }

        if ((linkTypes & VNCAudioRouter.Protocol.BT_A2DP) == VNCAudioRouter.Protocol.BT_A2DP) {
            stopProtocol(entity, VNCAudioRouter.Protocol.BT_A2DP);
        }

        if ((linkTypes & VNCAudioRouter.Protocol.RTP_OUT) == VNCAudioRouter.Protocol.RTP_OUT) {
            stopProtocol(entity, VNCAudioRouter.Protocol.RTP_OUT);
        }

        if ((linkTypes & VNCAudioRouter.Protocol.RTP_IN) == VNCAudioRouter.Protocol.RTP_IN) {
            stopProtocol(entity, VNCAudioRouter.Protocol.RTP_IN);
        }

        if ((linkTypes & VNCAudioRouter.Protocol.RTP_VOICE_COMMAND) == VNCAudioRouter.Protocol.RTP_VOICE_COMMAND) {
            stopProtocol(entity, VNCAudioRouter.Protocol.RTP_VOICE_COMMAND);
        }
    }

    // ================  START: public for the Superclass:: Usage  =========
    // This class only checks for the settings supported for its own
    // protocols. Anything else is handled by the parent class.
    @Override
    protected boolean isParameterSupported(String parameter) {
        // parameter must be non-null, since equals is called on it directly.
        if (parameter.equals("btStart") ||
                parameter.equals("rtpPayloadType") ||
                parameter.equals("rtpAudioIpl") ||
                parameter.equals("rtpAudioMpl")) {
            return true;
        } else {
            return super.isParameterSupported(parameter);
        }
    }

    // Ignored on mirrorlink device
    public void changed(VNCEntity entity) {
        return;
    }

    public void disappeared(VNCEntity entity) {
        // This fires only for the entity this usage holds. After destroy, mMlEntity is null, so a
        // repeated disappear does nothing.
        if (entity == getEntity()) {
            if (entity != null) {
                mRouter.getListener().deviceNotAvailable();

                // cleanup now
                destroy();
            }
        }
    }

    // See VNCEntityValueListener.fetchValueResponse for documentation
    public void fetchValueResponse(VNCEntity entity, int requestId, String key, int errCode, String value) {
        // Code 13 (cancelled) is returned from destroy's cancelRequests, and it is logged only.
        if (errCode == 13) {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO,
                        "Request has been cancelled. Ignore the response.");
        }
        // Arrived some time after the device disappeared
        else if (entity != getEntity() ||
                   entity == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Entity mismatch in fetchValueResponse. Ignoring.");
        } else if (key == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "null key received in fetchValueResponse. Ignoring.");
        } else if (key.equals("appList")) {
            sendAvailableProtocols(errCode, value);
        } else if (key.equals("getClientProfile")) {
            // No error tracking from the sdk we have to wait from
            // postValue response.
            setClientProfile(entity);
        } else {
            mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                        "Unknown key-value pair in fetchValueResponse: " +
                        "key='" + key + "', value='" + value + "'");
        }
    }

    // See VNCEntityValueListener.postValueOutcome for documentation
    public void postValueOutcome(VNCEntity entity, int requestId, String key, String value, int errCode) {
        if (errCode == 13) {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO,
                        "Request has been cancelled. Ignore the response.");
        }

        // Arrived some time after the device disappeared
        else if (entity != getEntity() || entity == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Entity mismatch in postValueOutcome. Ignoring.");
        } else if (key == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "null key received in postValueOutcome. Ignoring.");
        } else if (key.equals("setClientProfile")) {
            // The client profile has been set; launch the configured protocols.
            startProtocols(entity, errCode);
        } else if (value != null && value.equals("launchApplication")) {
            reportLinkAddedOutcome(entity, key, errCode);
        } else if (value != null && value.equals("terminateApplication")) {
            reportLinkRemovedOutcome(entity, key, errCode);
        } else {
            mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                        "Unknown key-value pair in postValueOutcome: " +
                        "key='" + key + "', value='" + value + "'");
        }
    }
    // =============================================
    // START: private for the MirrorLinkUsage

    // Extract the MirrorLink entity.
    private VNCEntity getEntity() {
        return mMlEntity;
    }

    // Set the protocols we requested.
    // They should always be set or unset atomically.
    private synchronized void setRequestedProtocols(int protocols) {
        if (protocols == 0) {
            mRequestedProtocols = 0;
        } else {
            mRequestedProtocols |= protocols;
        }
    }

    // Set the protocols waiting for their application to terminate.
    // They should always be set or unset atomically.
    private synchronized void setWaitingToTerminateProtocols(int protocols) {
        if (protocols == 0) {
            mWaitingToTerminateProtocols = 0;
        } else {
            mWaitingToTerminateProtocols |= protocols;
        }
    }

    // Unset the protocols waiting for their application to terminate.
    // They should always be set or unset atomically.
    private synchronized void unsetWaitingToTerminateProtocols(int protocols) {
        // This clears only the given bits and leaves other pending terminations in place.
        mWaitingToTerminateProtocols &= ~protocols;
    }

    private synchronized void setConfiguredProtocols(int protocols) {
        if (protocols == 0) {
            mConfiguredProtocols = 0;
        } else {
            mConfiguredProtocols |= protocols;
        }
    }

    // Receives the application list from the SDK in the form of a String
    // delimited by semicolons. Splits the string, builds a bitmask from all the
    // protocols that we know how to manage and calls protocolsAvailable on the
    // client callback class.
    private void sendAvailableProtocols(int errCode, String value) {
        if (errCode != 0) {
            int reportedError = convertAndLogError(errCode);

            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to retrieve app list.");

            // At this point we were not able to get from the endpoint what was available.
            // No protocols can be launched.
            mRouter.getListener().protocolCheckError(reportedError);
        } else if (value == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "null app list received.");
            mRouter.getListener().protocolCheckError(VNCAudioRouter.Error.NOT_FOUND);
        } else {
            String appIds[] = value.split(";");

            VNCEntity entity = getEntity();
            if (entity == null) {
                mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                            "Not processing the app list, no entity present");
                mRouter.getListener().protocolCheckError(VNCAudioRouter.Error.NOT_FOUND);
            } else {
                // The supported mask is rebuilt from scratch on every appList response. Entries
                // already in mProtocols are left in place and only overwritten.
                resetSupportedProtocols();
                for (String appId : appIds) {
                    // Empty segments come from stray or doubled ';' separators. Apps whose
                    // protocolID fetch fails, or whose protocolID is unknown, are skipped without
                    // any error.
                    if (appId.length() == 0) {
                        mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                                    "Empty appId received");
                        continue;
                    }

                    String protocolId;
                    try {
                        String key = String.format("%s:remotingInfo:protocolID", appId);
                        protocolId = entity.fetchValueBlocking(key, 0);
                    } catch (VNCDiscoverySDKException e) {
                        mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                                    "Unable to retrieve app details for appID " + appId +
                                    ", " + e.getMessage());
                        continue;
                    }

                    if (RTP_PROTOCOL_ID.equals(protocolId)) {
                        checkRtpApplication(appId, entity);
                    }
                    else if (BTHFP_PROTOCOL_ID.equals(protocolId)) {
                        checkBtHfpApplication(appId, entity);
                    }
                    else if (BTA2DP_PROTOCOL_ID.equals(protocolId)) {
                        checkBtA2dpApplication(appId, entity);
                    }
                }

                // This is reported once after the whole list has been scanned, even if it is zero.
                mRouter.getListener().protocolsAvailable(getSupportedProtocols());
            }
        }
    }

    private void checkRtpApplication(String appId, VNCEntity entity) {
        if (!isResourceAvailable(appId, entity, RTP_PROTOCOL_ID)) {
            return;
        }
        // Extract the remotingInfo:format
        String format = null;
        String direction = null;
        try {
            String key = String.format("%s:remotingInfo:format", appId);
            String fmt = entity.fetchValueBlocking(key, 0);
            format = compileFormat(fmt);
            mRouter.log(VNCAudioRouter.LogSeverity.DEBUG, "Compiled format '" + format + "'");
        } catch (VNCDiscoverySDKException e) {
        }
        // Default payload types if no format could be obtained
        if (format == null ||
                format.length() == 0) {
            // The default payload types apply when fetching the format threw, or when it held no
            // digits at all.
            format = "0,98,99";
        }

        // Extract the remotingInfo:direction
        try {
            String key = String.format("%s:remotingInfo:direction", appId);
            direction = entity.fetchValueBlocking(key, 0);
        } catch (VNCDiscoverySDKException e) {
            // Nothing to do. If the direction is absent, assume it is "out".
        }
        // A direction that is absent or failed to fetch counts as "out". An unrecognised direction
        // string adds no RTP protocol.
        if (direction == null) {
            direction = REMOTING_DIRECTION_OUT;
        }

        if (REMOTING_DIRECTION_OUT.equals(direction) ||
                REMOTING_DIRECTION_BI.equals(direction)) {
            addSupportedProtocols(VNCAudioRouter.Protocol.RTP_OUT);
            setProtocol(VNCAudioRouter.Protocol.RTP_OUT, new RtpInfo(appId, format));

            // These format settings are keyed per direction. When several apps offer the same
            // direction, the last one in the list wins, along with its mProtocols entry.
            mRemotingInfoSettings.put("rtpOutFormat", format);
        }

        if (REMOTING_DIRECTION_IN.equals(direction) ||
                REMOTING_DIRECTION_BI.equals(direction)) {
            String ipl = null;
            String mpl = null;
            String category = null;

            try {
                // A voice command input is recognised by its appCategory
                // field being "0xF0000010".
                String key = String.format("%s:appInfo:appCategory", appId);
                category = entity.fetchValueBlocking(key, 0);
            } catch (VNCDiscoverySDKException e) {
            }
            try {
                // Also extract the remotingInfo:audioIPL/MPL value for the app
                String key = String.format("%s:remotingInfo:audioIPL", appId);
                ipl = entity.fetchValueBlocking(key, 0);
            } catch (VNCDiscoverySDKException e) {
            }
            try {
                // Also extract the remotingInfo:audioIPL/MPL value for the app
                String key = String.format("%s:remotingInfo:audioMPL", appId);
                mpl = entity.fetchValueBlocking(key, 0);
            } catch (VNCDiscoverySDKException e) {
            }

            // The voice-command category is compared case-insensitively. Any other category,
            // including a failed fetch that leaves it null, registers RTP in (16) instead of voice
            // command (32).
            if (VOICE_COMMAND_CATEGORY.equalsIgnoreCase(category)) {
                // use voice command
                addSupportedProtocols(VNCAudioRouter.Protocol.RTP_VOICE_COMMAND);
                setProtocol(VNCAudioRouter.Protocol.RTP_VOICE_COMMAND, new RtpInInfo(appId, format, ipl, mpl));

                mRemotingInfoSettings.put("rtpVoiceCommandFormat", format);
            } else {
                // use RTP in
                addSupportedProtocols(VNCAudioRouter.Protocol.RTP_IN);
                setProtocol(VNCAudioRouter.Protocol.RTP_IN, new RtpInInfo(appId, format, ipl, mpl));

                mRemotingInfoSettings.put("rtpInFormat", format);
            }
        }
    }

    private void checkBtHfpApplication(String appId, VNCEntity entity) {
        if (!isResourceAvailable(appId, entity, BTHFP_PROTOCOL_ID)) {
            return;
        }

        // The btStart setting is derived and stored as a side effect, and the return value is
        // ignored. When both HFP and A2DP are present, the same value is written twice.
        getBtStartConnection(appId, entity);
        addSupportedProtocols(VNCAudioRouter.Protocol.BT_HFP);
        setProtocol(VNCAudioRouter.Protocol.BT_HFP, new ProtocolInfo(appId));
    }

    private void checkBtA2dpApplication(String appId, VNCEntity entity) {
        if (!isResourceAvailable(appId, entity, BTA2DP_PROTOCOL_ID)) {
            return;
        }

        getBtStartConnection(appId, entity);
        addSupportedProtocols(VNCAudioRouter.Protocol.BT_A2DP);
        setProtocol(VNCAudioRouter.Protocol.BT_A2DP, new ProtocolInfo(appId));
    }

    private boolean isResourceAvailable(String appId, VNCEntity entity, String protocolId) {
        try {
            String key = String.format("%s:resourceStatus", appId);
            String resourceStatus = entity.fetchValueBlocking(key, 0);
            // No value, like a fetch exception, is treated as available.
            if (RESOURCE_UNACCESIBLE.equalsIgnoreCase(resourceStatus)) {
                mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                            protocolId +
                            " resource present, but can't be accessed (busy). " +
                            "AppId " + appId);
                return false;
            }
        } catch (VNCDiscoverySDKException e) {
        }

        return true;
    }

    private String getBtStartConnection(String appId, VNCEntity entity) {
        String result = "1,2"; // default value

        try {
            String clientProfile = "root" +
                                   ":device:X_connectivity:bluetooth:startConnection";
            String start = entity.fetchValueBlocking(clientProfile, 0);

            if (start != null) {
                if (start.compareTo("0") == 0 ||
                        start.compareToIgnoreCase("false") == 0) {
                    result = "1";
                }
            }
        } catch (VNCDiscoverySDKException e) {
        }

        mRemotingInfoSettings.put("btStart", result);
        return result;
    }

    // Convert the format given by the MirrorLink device into a comma
    // delimited list of integer values.
    private String compileFormat(String format) {
        // Each input byte produces at most two output bytes, so this
        // is a safe upper boundary.
        byte[] result   = new byte[format == null ? 0 : format.length() * 2];
        byte[] original = format == null ? null : format.getBytes();
        int resIndex = 0;
        boolean inDigit = false;

        // We want to parse the data in a very particular way:
        // 1. all names are ignored
        // 2. all numbers NOT starting with zero are copied to the result
        // 3. a zero is added on its own, followed by a comma.
        if (format != null) {
            for (int origIndex = 0; origIndex < original.length; origIndex++) {
                if (!inDigit) {
                    // A run of digits starting 1-9 is copied whole and closed by a comma at the
                    // first non-digit. A '0' outside a run is emitted alone as "0,". For example,
                    // "0 PCMU 98 x99y" gives "0,98,99". A '0' inside a run stays part of that
                    // number, so "100" is kept.
                    if (original[origIndex] > '0' && original[origIndex] <= '9') {
                        result[resIndex++] = original[origIndex];
                        inDigit = true;
                    } else if (original[origIndex] == '0') {
                        result[resIndex++] = '0';
                        result[resIndex++] = ',';
                    }
                } else {
                    if (original[origIndex] < '0' || original[origIndex] > '9') {
                        result[resIndex++] = ',';
                        inDigit = false;
                    } else {
                        result[resIndex++] = original[origIndex];
                    }
                }
            }

            // Only a single trailing comma is trimmed. Input that ends mid-run never appended one.
            if (resIndex > 0 && result[resIndex - 1] == ',') {
                resIndex--; // cut off the last appended comma
            }
        }

        return format == null ? null :
               new String(result, 0, resIndex);
    }

    private void setClientProfile(VNCEntity entity) {
        // Set the client profile information.
        int supportedProtocols = getSupportedProtocols();
        // This read is not inside the synchronized setter. A setRequestedProtocols call landing
        // between this read and the clear below would be lost.
        int requestedProtocols = mRequestedProtocols;

        // Take the requested protocols and clear them, as further requests
        // may add to them while this one is being processed.
        setRequestedProtocols(0);

        // Requested bits the entity no longer advertises are failed with code 103. Only the
        // remainder continues to be configured.
        int wrongProtocols = requestedProtocols & ~supportedProtocols;
        requestedProtocols &= supportedProtocols;

        if (wrongProtocols != 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "The MirrorLink entity doesn't support these protocols in " +
                        "addLing: " + wrongProtocols);
            mRouter.getListener().linkFailed(wrongProtocols,
                                             VNCAudioRouter.Error.NOT_SUPPORTED,
                                             null);
        }

        if (requestedProtocols == 0) {
            // Nothing more to do.
        } else {
            int protocols;
            // RTP and Bluetooth are configured independently. A failure in one group drops only
            // that group's bits, and that group has already received linkFailed.
            if ((protocols = (requestedProtocols & (VNCAudioRouter.Protocol.RTP_OUT | VNCAudioRouter.Protocol.RTP_IN | VNCAudioRouter.Protocol.RTP_VOICE_COMMAND))) != 0) {
                if (!setRtpClientProfile(entity, protocols)) {
                    requestedProtocols &= ~protocols;
                }
            }
            if ((protocols = (requestedProtocols & (VNCAudioRouter.Protocol.BT_HFP | VNCAudioRouter.Protocol.BT_A2DP))) != 0) {
                if (!setBluetoothClientProfile(entity, protocols)) {
                    requestedProtocols &= ~protocols;
                }
            }

            // Nothing is posted if both groups failed. In that case no setClientProfile outcome
            // follows, and startProtocols is never reached for this request.
            if (requestedProtocols != 0) {
                String s = null;
                try {
                    s = entity.fetchValueBlocking("clientProfile:clientID", 0);
                } catch (VNCDiscoverySDKException e) {
                } finally {
                    // Set a default client ID if none could be obtained
                    if (s == null || s.length() == 0) {
                        // This runs in finally, so a clientID is also posted when the fetch threw.
                        // If the post fails, every remaining requested protocol fails and none is
                        // configured.
                        try {
                            entity.postValueBlocking("clientProfile:clientID", "mirroLinkClient", 0);
                        } catch (VNCDiscoverySDKException e) {
                            int reportedError = convertAndLogError(e.errorCode);
                            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                                        "Unable to set the clientId in the client profile.");
                            mRouter.getListener().linkFailed(requestedProtocols, reportedError, null);
                            return;
                        }
                    }
                }

                // Bits accumulate here until startProtocols takes and clears them. Two overlapping
                // requests can therefore be launched from a single setClientProfile outcome.
                setConfiguredProtocols(requestedProtocols);
                // The outcome of this call arrives in postValueOutcome under the key
                // "setClientProfile".
                entity.postValue(this, "setClientProfile", null, -1);
            }
        }
    }

    // Sets the RTP parameter options in the entity profile.
    // If it fails to set the data then linkFailed is called and false
    // is returned to indicate an error has occurred.
    private boolean setRtpClientProfile(VNCEntity entity, int protocol) {
        boolean success = false;
        try {
            entity.postValueBlocking("clientProfile:rtpStreaming:payloadType",
                                     mRouter.getSettings().getParameter("rtpPayloadType"), 0);
            entity.postValueBlocking("clientProfile:rtpStreaming:audioIPL",
                                     mRouter.getSettings().getParameter("rtpAudioIpl"), 0);
            entity.postValueBlocking("clientProfile:rtpStreaming:audioMPL",
                                     mRouter.getSettings().getParameter("rtpAudioMpl"), 0);
            success = true;
        } catch (VNCDiscoverySDKException e) {
            int reportedError = convertAndLogError(e.errorCode);
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Unable to set the RTP options in the client profile.");
            mRouter.getListener().linkFailed(protocol, reportedError, null);
        }

        return success;
    }

    // Sets the Bluetooth parameter options in the entity profile.
    // If it fails to set the data or no Bluetooth address is configured
    // then linkFailed is called and false is returned to indicate an
    // error has occurred.
    private boolean setBluetoothClientProfile(VNCEntity entity, int protocol) {
        boolean success = false;
        String btAddr = mRouter.getSettings().getParameter("btAddress");
        String btStart = mRouter.getSettings().getParameter("btStart");

        // Bluetooth protocols cannot start without an address when btStart is unset or "2". With
        // btStart "1", a null address is still posted, because convertBtAddr returns null for
        // null.
        if (btAddr == null && (btStart == null || btStart.equals("2"))) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "BT address not configured, unable to start BT protocols");
            mRouter.getListener().linkFailed(protocol,
                                             VNCAudioRouter.Error.NOT_CONFIGURED,
                                             null);
        } else {
            try {
                btAddr = convertBtAddr(btAddr);

                entity.postValueBlocking("clientProfile:connectivity:bluetooth:bdAddr",
                                         btAddr, 0);

                // The btStart setting "2" maps to "false" for the device, and any other non-null
                // value maps to "true". This is the opposite of getBtStartConnection, which yields
                // "1,2" unless the device reports "0" or "false".
                if (btStart == null || btStart.equals("2")) {
                    btStart = "false";
                } else {
                    btStart = "true";
                }

                entity.postValueBlocking("clientProfile:connectivity:bluetooth:startConnection",
                                         btStart, 0);

                success = true;
            } catch (VNCDiscoverySDKException e) {
                int reportedError = convertAndLogError(e.errorCode);
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                            "Unable to configure the client profile for BT protocols");
                mRouter.getListener().linkFailed(protocol, reportedError, null);
            }
        }

        return success;
    }

    // Converts a BT address into its device representation for ML
    // Device representation is without ":" characters
    private String convertBtAddr(String addr) {
        // Max address 12 characters long
        byte[] result   = new byte[12];
        byte[] original = addr == null ? null : addr.getBytes();
        int resIndex = 0;

        if (addr != null) {
            // At most 12 non-colon bytes are kept, and any extra input is dropped. For example,
            // "00:11:22:33:44:55" becomes "001122334455".
            for (int origIndex = 0; origIndex < original.length && resIndex < 12; origIndex++) {
                if (original[origIndex] != ':') {
                    result[resIndex++] = original[origIndex];
                }
            }

            // A short result is logged but still returned and posted.
            if (resIndex < 12) {
                mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                            "Composed malformed BT address: '" +
                            new String(result, 0, resIndex) +
                            "', BT connection might fail");
            }
        }

        return addr == null ? null :
               new String(result, 0, resIndex);
    }

    // Called when the class receives an outcome after a postValue
    // for the setClientProfile call.
    // Launches all the protocols that were configured in the client profile.
    private void startProtocols(VNCEntity entity, int errCode) {
        // Getting the protocols in mConfiguredProtocols and setting them to 0
        // atomically.
        int protocols = mConfiguredProtocols;
        setConfiguredProtocols(0);

        // A failed profile post fails the whole mask with its error, and A2DP and RTP out together
        // fail it with code 110; nothing in the mask is launched.
        if (errCode != 0) {
            mRouter.getListener().linkFailed(protocols, convertAndLogError(errCode), null);
            return;
        }

        if ((protocols & VNCAudioRouter.Protocol.BT_A2DP) != 0 &&
              (protocols & VNCAudioRouter.Protocol.RTP_OUT) != 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Both BT A2DP and RTP Out have been chosen. Only one should " +
                        "be requested to avoid an invalid configuration");
            mRouter.getListener().linkFailed(protocols,
                                             VNCAudioRouter.Error.CONFLICT,
                                             null);
            return;
        }

        if ((protocols & VNCAudioRouter.Protocol.BT_HFP) == VNCAudioRouter.Protocol.BT_HFP) {
            startProtocol(entity, VNCAudioRouter.Protocol.BT_HFP);
        }

        if ((protocols & VNCAudioRouter.Protocol.BT_A2DP) == VNCAudioRouter.Protocol.BT_A2DP) {
            startProtocol(entity, VNCAudioRouter.Protocol.BT_A2DP);
        }

        if ((protocols & VNCAudioRouter.Protocol.RTP_OUT) == VNCAudioRouter.Protocol.RTP_OUT) {
            startProtocol(entity, VNCAudioRouter.Protocol.RTP_OUT);
        }

        if ((protocols & VNCAudioRouter.Protocol.RTP_IN) == VNCAudioRouter.Protocol.RTP_IN) {
            startProtocol(entity, VNCAudioRouter.Protocol.RTP_IN);
        }

        if ((protocols & VNCAudioRouter.Protocol.RTP_VOICE_COMMAND) == VNCAudioRouter.Protocol.RTP_VOICE_COMMAND) {
            startProtocol(entity, VNCAudioRouter.Protocol.RTP_VOICE_COMMAND);
        }
    }

    // Report error/success on adding links to all protocols supported by this
    // Appid.  This is because multiple protocols may share the same
    // application. Need to make sure that all the protocols get the +ve or
    // -ve outcome.
    private void reportLinkAddedOutcome(VNCEntity entity, String appId, int errCode) {
        int protocols = 0;
        String appUri = null;

        if (errCode == 0) {
            // Fetches the value of the uri for the associated appId.
            try {
                String key = String.format("%s:uri", appId);
                appUri = entity.fetchValueBlocking(key, 0);
            } catch (VNCDiscoverySDKException e) {
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                            "Unable to fetch appUri for appId " + appId +
                            ", error " + e.errorCode);
                // A failed uri fetch turns a successful launch into a failure for all protocols of
                // this app.
                errCode = e.errorCode;
            }
        }

        // Need to find which protocols we were requesting for this appId so that
        // we can properly report the launch application outcome.
        Enumeration<Integer> protocolEnum = mProtocols.keys();
        // Several protocols can share one appId, so every matching bit is collected. Mapping back
        // from appId to protocols relies on mProtocols holding the latest list.
        while (protocolEnum.hasMoreElements()) {
            int protocol = protocolEnum.nextElement().intValue();
            ProtocolInfo pInfo = getProtocol(protocol);

            if (pInfo == null) {
                // Found null pinfo for protocol
            } else if (appId.equals(pInfo.appId)) {
                protocols |= protocol;

                // Reporting the success case for the RTP protocols, each with
                // its own extra information.
                if (errCode == 0) {
                    // RTP links are reported one by one with their own extra info. Bluetooth bits
                    // are reported together below.
                    if (protocol == VNCAudioRouter.Protocol.RTP_OUT) {
                        mRouter.getListener().linkAdded(protocol,
                                                        new VNCAudioRouter.ExtraInfo(appUri));
                    } else if (protocol == VNCAudioRouter.Protocol.RTP_IN) {
                        RtpInInfo rtpInInfo = (RtpInInfo) pInfo;
                        mRouter.getListener().linkAdded(protocol,
                                                        new VNCAudioRouter.RtpInExtraInfo(appUri,
                                                                rtpInInfo.format,
                                                                rtpInInfo.ipl,
                                                                rtpInInfo.mpl));
                    } else if (protocol == VNCAudioRouter.Protocol.RTP_VOICE_COMMAND) {
                        RtpInInfo rtpInInfo = (RtpInInfo) pInfo;
                        mRouter.getListener().linkAdded(protocol,
                                                        new VNCAudioRouter.RtpInExtraInfo(appUri,
                                                                rtpInInfo.format,
                                                                rtpInInfo.ipl,
                                                                rtpInInfo.mpl));
                    }
                }
            }
        }

        // No protocol found for this appId
        if (protocols == 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                        "Unable to find protocol for appID " + appId);
        }
        // Handle success and failure.
        else if (errCode != 0) {
            int reportedError = convertAndLogError(errCode);
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Failed to create link for appId " + appId +
                        ", protocol " + protocols);
            // On failure, every protocol of the app is reported in one linkFailed call, including
            // RTP.
            mRouter.getListener().linkFailed(protocols, reportedError, null);
        } else {
            // RTP links were reported individually above; report the
            // Bluetooth links together.
            protocols &= (VNCAudioRouter.Protocol.BT_HFP | VNCAudioRouter.Protocol.BT_A2DP);
            if (protocols != 0) {
                mRouter.getListener().linkAdded(protocols, new VNCAudioRouter.ExtraInfo(appUri));
            }
        }
    }

    // Report error/success on removing links to all protocols supported by this
    // Appid.  This is because multiple protocols may share the same
    // application. Need to make sure that all the protocols get the +ve or
    // -ve outcome. Protocols waiting to be re-added are launched again instead.
    private void reportLinkRemovedOutcome(VNCEntity entity, String appId, int errCode) {
        int protocols = 0;

        // Need to find which protocols we were requesting for this appId so that
        // we can properly report the terminate application outcome.
        Enumeration<Integer> protocolEnum = mProtocols.keys();
        while (protocolEnum.hasMoreElements()) {
            int protocol = protocolEnum.nextElement().intValue();
            ProtocolInfo pInfo = getProtocol(protocol);

            if (pInfo == null) {
                // Found null pinfo for protocol
            } else if (appId.equals(pInfo.appId)) {
                protocols |= protocol;
            }
        }

        // No protocol found for this appId
        if (protocols == 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                        "Unable to find protocol for appID " + appId);
        } else {
            // This is a plain read of a field that the synchronized setters mutate. The snapshot
            // is used for both the re-request and the mask below so that they agree with each
            // other.
            int terminateProtocols = mWaitingToTerminateProtocols;

            // Protocols that addLinks is waiting on are diverted into a relaunch and are not
            // reported as removed. For example, protocols=2|4 with waiting=4 requests 4, clears 4
            // from waiting, and reports only 2 as removed.
            if ((protocols & terminateProtocols) != 0) {
                setRequestedProtocols(protocols & terminateProtocols);
                unsetWaitingToTerminateProtocols(protocols);
                protocols &= ~terminateProtocols;
                // The getClientProfile response drives setClientProfile. That in turn posts
                // setClientProfile, whose outcome calls startProtocols.
                entity.fetchValue(this, "getClientProfile", -1);
            }

            if (protocols != 0) {
                // Success case
                if (errCode == 0) {
                    mRouter.getListener().linkRemoved(protocols, null);
                } else {
                    int reportedError = convertAndLogError(errCode);
                    mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                                "Failed to remove link for appId " + appId +
                                ", protocol " + protocols);
                    mRouter.getListener().linkRemovalFailed(protocols, reportedError, null);
                }
            }
        }
    }

    // A few sub classes of  protocol info for the RTP case
    private class ProtocolInfo {
        public String appId;

        ProtocolInfo(String appId) {
            this.appId = appId;
        }
    };

    private class RtpInfo extends ProtocolInfo {
        public String format;

        RtpInfo(String appId, String format) {
            super(appId);
            this.format = format;
        }
    };

    private class RtpInInfo extends RtpInfo {
        public String ipl;
        public String mpl;

        RtpInInfo(String appId, String format, String ipl, String mpl) {
            super(appId, format);
            this.ipl = ipl;
            this.mpl = mpl;
        }
    };

    private void setProtocol(int protocol, ProtocolInfo pInfo) {
        if (pInfo == null) {
            mProtocols.remove(new Integer(protocol));
        } else {
            mProtocols.put(new Integer(protocol), pInfo);
        }
    }

    private ProtocolInfo getProtocol(int protocol) {
        return mProtocols.get(new Integer(protocol));
    }

    // Launches the application behind the given protocol.
    private void startProtocol(VNCEntity entity, int protocol) {
        ProtocolInfo pInfo = getProtocol(protocol);
        // A protocol missing from the last app list fails with code 103 instead of being posted.
        if (pInfo == null || pInfo.appId == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Protocol " + protocol + " not supported anymore");
            mRouter.getListener().linkFailed(protocol,
                                             VNCAudioRouter.Error.NOT_SUPPORTED,
                                             null);
        } else {
            entity.postValue(this, pInfo.appId, "launchApplication", -1);
        }
    }

    /**
     * This mirrors startProtocol. Its outcome returns through postValueOutcome as
     * "terminateApplication".
     */
    private void stopProtocol(VNCEntity entity, int protocol) {
        ProtocolInfo pInfo = getProtocol(protocol);

        if (pInfo == null || pInfo.appId == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Protocol " + protocol + " not supported anymore");
            mRouter.getListener().linkFailed(protocol,
                                             VNCAudioRouter.Error.NOT_SUPPORTED,
                                             null);
        } else {
            entity.postValue(this, pInfo.appId, "terminateApplication", -1);
        }
    }

    // Converts the error code from discovery sdk to audio router errorcode.
    // If the error code has not been mapped then a default value of
    // 65535 is returned that can be used for reporting purposes.
    private int convertAndLogError(int errCode) {
        // 65535 is the fallback for any unmapped SDK code. Codes 6 and 12 both map to 108, and
        // codes 8 and 13 both map to 106.
        int result = VNCAudioRouter.Error.GENERAL;

        switch (errCode) {
        case 1:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Invalid parameter passed to the Discovery SDK");
            result = VNCAudioRouter.Error.INVALID_PARAMETER;
            break;

        case 3:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discovery SDK ran out of memory while processing request");
            result = VNCAudioRouter.Error.OUT_OF_MEMORY;
            break;

        case 4:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discovery SDK reported not found for request");
            result = VNCAudioRouter.Error.NOT_FOUND;
            break;

        case 6:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discoverer not loaded");
            result = VNCAudioRouter.Error.NOT_STARTED;
            break;

        case 7:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discovery SDK reported not initialized");
            result = VNCAudioRouter.Error.NOT_CONFIGURED;
            break;

        case 8:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discovery SDK reported stopping");
            result = VNCAudioRouter.Error.DISCONNECTED;
            break;

        case 9:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discovery SDK reported request not supported");
            result = VNCAudioRouter.Error.NOT_SUPPORTED;
            break;

        case 10:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discovery SDK reported already exists");
            result = VNCAudioRouter.Error.ALREADY_EXISTS;
            break;

        case 12:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discovery SDK reported unable to initialize");
            result = VNCAudioRouter.Error.NOT_STARTED;
            break;

        case 13:
            mRouter.log(VNCAudioRouter.LogSeverity.WARNING,
                        "Discovery SDK reported cancelled");
            result = VNCAudioRouter.Error.DISCONNECTED;
            break;

        case 14:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Discovery SDK request timed out");
            result = VNCAudioRouter.Error.TIMED_OUT;
            break;

        default:
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR,
                        "Unable to complete discovery SDK request, error " + errCode);
        }

        return result;
    }
}; // MirrorLinkUsage
