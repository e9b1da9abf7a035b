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
                mRouter.log(10,
                            "Entity is not of mirrorlink type, type='" + type + "'");
                throw new VNCAudioRouterException(101);
            }
        } catch (VNCDiscoverySDKException e) {
            mRouter.log(10,
                        "Unable to retrieve type of the entity, " + e.getMessage());
            throw new VNCAudioRouterException(101);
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
            mRouter.log(10,
                        "Unable to get available protocols, entity not available");
            throw new VNCAudioRouterException(100);
        }

        entity.fetchValue(this, "appList", -1);
    }

    // Not supported by the MirrorLink extension.
    @Override
    public void checkBluetoothConnection() throws VNCAudioRouterException {
        mRouter.log(30,
                    "The ML extension does not support checkBluetoothConnection at the moment");
        throw new VNCAudioRouterException(103);
    }

    // See VNCAudioRouter.addLinks.
    // The applications behind the requested protocols are terminated first.
    // Once a termination outcome arrives, the client profile is fetched and
    // set, and the protocols are then launched.
    @Override
    public void addLinks(int linkTypes) throws VNCAudioRouterException {
        VNCEntity entity = getEntity();
        if (entity == null) {
            mRouter.log(10,
                        "Unable to add links, entity not available");
            throw new VNCAudioRouterException(100);
        } else if (linkTypes == 0) {
            mRouter.log(10,
                        "No protocols specified for addLinks");
            throw new VNCAudioRouterException(101);
        } else if ((~getSupportedProtocols() & linkTypes) != 0) {
            mRouter.log(10,
                        "Unable to addLinks, the following protocols are not supported " + (~getSupportedProtocols() & linkTypes));
            throw new VNCAudioRouterException(103);
        }

        // The requested bits are first recorded as waiting for termination. When each
        // terminateApplication outcome arrives, reportLinkRemovedOutcome moves them to the
        // requested set and fetches the client profile. So an added link is always torn down and
        // relaunched, even if it was not running before.
        setWaitingToTerminateProtocols(linkTypes);
        mRouter.log(100, "Requesting links for protocols: " + linkTypes);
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
            mRouter.log(10,
                        "Unable to remove links, entity not available");
            throw new VNCAudioRouterException(100);
        } else if (linkTypes == 0) {
            mRouter.log(10,
                        "No protocols specified for removeLinks");
            throw new VNCAudioRouterException(101);
        } else if ((~getSupportedProtocols() & linkTypes) != 0) {
            mRouter.log(10,
                        "Unable to removeLinks, the following protocols are not supported " + (~getSupportedProtocols() & linkTypes));
            throw new VNCAudioRouterException(103);
        }

        // Terminate the application behind each requested protocol.
        if ((linkTypes & 2) == 2) {
            stopProtocol(entity, 2);
        }

        if ((linkTypes & 4) == 4) {
            stopProtocol(entity, 4);
        }

        if ((linkTypes & 8) == 8) {
            stopProtocol(entity, 8);
        }

        if ((linkTypes & 16) == 16) {
            stopProtocol(entity, 16);
        }

        if ((linkTypes & 32) == 32) {
            stopProtocol(entity, 32);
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
            mRouter.log(30,
                        "Request has been cancelled. Ignore the response.");
        }
        // Arrived some time after the device disappeared
        else if (entity != getEntity() ||
                   entity == null) {
            mRouter.log(10,
                        "Entity mismatch in fetchValueResponse. Ignoring.");
        } else if (key == null) {
            mRouter.log(10,
                        "null key received in fetchValueResponse. Ignoring.");
        } else if (key.equals("appList")) {
            sendAvailableProtocols(errCode, value);
        } else if (key.equals("getClientProfile")) {
            // No error tracking from the sdk we have to wait from
            // postValue response.
            setClientProfile(entity);
        } else {
            mRouter.log(20,
                        "Unknown key-value pair in fetchValueResponse: " +
                        "key='" + key + "', value='" + value + "'");
        }
    }

    // See VNCEntityValueListener.postValueOutcome for documentation
    public void postValueOutcome(VNCEntity entity, int requestId, String key, String value, int errCode) {
        if (errCode == 13) {
            mRouter.log(30,
                        "Request has been cancelled. Ignore the response.");
        }

        // Arrived some time after the device disappeared
        else if (entity != getEntity() || entity == null) {
            mRouter.log(10,
                        "Entity mismatch in postValueOutcome. Ignoring.");
        } else if (key == null) {
            mRouter.log(10,
                        "null key received in postValueOutcome. Ignoring.");
        } else if (key.equals("setClientProfile")) {
            // The client profile has been set; launch the configured protocols.
            startProtocols(entity, errCode);
        } else if (value != null && value.equals("launchApplication")) {
            reportLinkAddedOutcome(entity, key, errCode);
        } else if (value != null && value.equals("terminateApplication")) {
            reportLinkRemovedOutcome(entity, key, errCode);
        } else {
            mRouter.log(20,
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

            mRouter.log(10, "Unable to retrieve app list.");

            // At this point we were not able to get from the endpoint what was available.
            // No protocols can be launched.
            mRouter.getListener().protocolCheckError(reportedError);
        } else if (value == null) {
            mRouter.log(10,
                        "null app list received.");
            mRouter.getListener().protocolCheckError(100);
        } else {
            String appIds[] = value.split(";");

            VNCEntity entity = getEntity();
            if (entity == null) {
                mRouter.log(20,
                            "Not processing the app list, no entity present");
                mRouter.getListener().protocolCheckError(100);
            } else {
                // The supported mask is rebuilt from scratch on every appList response. Entries
                // already in mProtocols are left in place and only overwritten.
                resetSupportedProtocols();
                for (String appId : appIds) {
                    // Empty segments come from stray or doubled ';' separators. Apps whose
                    // protocolID fetch fails, or whose protocolID is unknown, are skipped without
                    // any error.
                    if (appId.length() == 0) {
                        mRouter.log(20,
                                    "Empty appId received");
                        continue;
                    }

                    String protocolId;
                    try {
                        String key = String.format("%s:remotingInfo:protocolID", appId);
                        protocolId = entity.fetchValueBlocking(key, 0);
                    } catch (VNCDiscoverySDKException e) {
                        mRouter.log(20,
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
            mRouter.log(100, "Compiled format '" + format + "'");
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
            addSupportedProtocols(8);
            setProtocol(8, new RtpInfo(appId, format));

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
                addSupportedProtocols(32);
                setProtocol(32, new RtpInInfo(appId, format, ipl, mpl));

                mRemotingInfoSettings.put("rtpVoiceCommandFormat", format);
            } else {
                // use RTP in
                addSupportedProtocols(16);
                setProtocol(16, new RtpInInfo(appId, format, ipl, mpl));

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
        addSupportedProtocols(2);
        setProtocol(2, new ProtocolInfo(appId));
    }

    private void checkBtA2dpApplication(String appId, VNCEntity entity) {
        if (!isResourceAvailable(appId, entity, BTA2DP_PROTOCOL_ID)) {
            return;
        }

        getBtStartConnection(appId, entity);
        addSupportedProtocols(4);
        setProtocol(4, new ProtocolInfo(appId));
    }

    private boolean isResourceAvailable(String appId, VNCEntity entity, String protocolId) {
        try {
            String key = String.format("%s:resourceStatus", appId);
            String resourceStatus = entity.fetchValueBlocking(key, 0);
            // No value, like a fetch exception, is treated as available.
            if (RESOURCE_UNACCESIBLE.equalsIgnoreCase(resourceStatus)) {
                mRouter.log(20,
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
            mRouter.log(10,
                        "The MirrorLink entity doesn't support these protocols in " +
                        "addLing: " + wrongProtocols);
            mRouter.getListener().linkFailed(wrongProtocols,
                                             103,
                                             null);
        }

        if (requestedProtocols == 0) {
            // Nothing more to do.
        } else {
            int protocols;
            // RTP and Bluetooth are configured independently. A failure in one group drops only
            // that group's bits, and that group has already received linkFailed.
            if ((protocols = (requestedProtocols & (8 | 16 | 32))) != 0) {
                if (!setRtpClientProfile(entity, protocols)) {
                    requestedProtocols &= ~protocols;
                }
            }
            if ((protocols = (requestedProtocols & (2 | 4))) != 0) {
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
                            mRouter.log(10,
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
            mRouter.log(10,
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
            mRouter.log(10,
                        "BT address not configured, unable to start BT protocols");
            mRouter.getListener().linkFailed(protocol,
                                             105,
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
                mRouter.log(10,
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
                mRouter.log(20,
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

        if ((protocols & 4) != 0 &&
              (protocols & 8) != 0) {
            mRouter.log(10,
                        "Both BT A2DP and RTP Out have been chosen. Only one should " +
                        "be requested to avoid an invalid configuration");
            mRouter.getListener().linkFailed(protocols,
                                             110,
                                             null);
            return;
        }

        if ((protocols & 2) == 2) {
            startProtocol(entity, 2);
        }

        if ((protocols & 4) == 4) {
            startProtocol(entity, 4);
        }

        if ((protocols & 8) == 8) {
            startProtocol(entity, 8);
        }

        if ((protocols & 16) == 16) {
            startProtocol(entity, 16);
        }

        if ((protocols & 32) == 32) {
            startProtocol(entity, 32);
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
                mRouter.log(10,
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
                    if (protocol == 8) {
                        mRouter.getListener().linkAdded(protocol,
                                                        new VNCAudioRouter.ExtraInfo(appUri));
                    } else if (protocol == 16) {
                        RtpInInfo rtpInInfo = (RtpInInfo) pInfo;
                        mRouter.getListener().linkAdded(protocol,
                                                        new VNCAudioRouter.RtpInExtraInfo(appUri,
                                                                rtpInInfo.format,
                                                                rtpInInfo.ipl,
                                                                rtpInInfo.mpl));
                    } else if (protocol == 32) {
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
            mRouter.log(20,
                        "Unable to find protocol for appID " + appId);
        }
        // Handle success and failure.
        else if (errCode != 0) {
            int reportedError = convertAndLogError(errCode);
            mRouter.log(10,
                        "Failed to create link for appId " + appId +
                        ", protocol " + protocols);
            // On failure, every protocol of the app is reported in one linkFailed call, including
            // RTP.
            mRouter.getListener().linkFailed(protocols, reportedError, null);
        } else {
            // RTP links were reported individually above; report the
            // Bluetooth links together.
            protocols &= (2 | 4);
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
            mRouter.log(20,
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
                    mRouter.log(10,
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
            mRouter.log(10,
                        "Protocol " + protocol + " not supported anymore");
            mRouter.getListener().linkFailed(protocol,
                                             103,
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
            mRouter.log(10,
                        "Protocol " + protocol + " not supported anymore");
            mRouter.getListener().linkFailed(protocol,
                                             103,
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
        int result = 65535;

        switch (errCode) {
        case 1:
            mRouter.log(10,
                        "Invalid parameter passed to the Discovery SDK");
            result = 101;
            break;

        case 3:
            mRouter.log(10,
                        "Discovery SDK ran out of memory while processing request");
            result = 102;
            break;

        case 4:
            mRouter.log(10,
                        "Discovery SDK reported not found for request");
            result = 100;
            break;

        case 6:
            mRouter.log(10,
                        "Discoverer not loaded");
            result = 108;
            break;

        case 7:
            mRouter.log(10,
                        "Discovery SDK reported not initialized");
            result = 105;
            break;

        case 8:
            mRouter.log(10,
                        "Discovery SDK reported stopping");
            result = 106;
            break;

        case 9:
            mRouter.log(10,
                        "Discovery SDK reported request not supported");
            result = 103;
            break;

        case 10:
            mRouter.log(10,
                        "Discovery SDK reported already exists");
            result = 104;
            break;

        case 12:
            mRouter.log(10,
                        "Discovery SDK reported unable to initialize");
            result = 108;
            break;

        case 13:
            mRouter.log(20,
                        "Discovery SDK reported cancelled");
            result = 106;
            break;

        case 14:
            mRouter.log(10,
                        "Discovery SDK request timed out");
            result = 111;
            break;

        default:
            mRouter.log(10,
                        "Unable to complete discovery SDK request, error " + errCode);
        }

        return result;
    }
}; // MirrorLinkUsage
