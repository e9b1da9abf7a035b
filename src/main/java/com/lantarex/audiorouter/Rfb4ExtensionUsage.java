/*
 * Implements the audio router's Bluetooth operations by exchanging messages with the server over a
 * viewer extension. Construction installs this object as the handler on the router's shared
 * listener proxy and registers the extension if the router has none yet. Public requests check the
 * settings and the enabled state, then send a message made of a ten-byte header (major version,
 * minor version, big-endian type) followed by a payload. Replies arrive asynchronously through
 * extensionMessageReceived, which parses them by type and reports results to the router's
 * listener. The requested link protocols and any pending profile request are kept until the reply
 * or the enable callback arrives.
 */
package com.lantarex.audiorouter;

import com.lantarex.viewersdk.VNCException;
import com.lantarex.viewersdk.VNCExtension;
import com.lantarex.viewersdk.VNCExtensionListener;
import com.lantarex.viewersdk.VNCViewer;

import java.util.Arrays;

class Rfb4ExtensionUsage extends Usage implements VNCExtensionListener {

    public Rfb4ExtensionUsage(VNCAudioRouterImpl router) throws VNCAudioRouterException {
        super(router);
        // Viewer failures here are translated to router error codes and rethrown, so construction
        // fails instead of returning an unregistered usage.
        try {
            registerExtensionIfNeeded();
        } catch (VNCException e) {
            int errorCode = convertAndLogError(e.errorCode);
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to register the Rfb4 Extension");
            throw new VNCAudioRouterException(errorCode);
        }
    }

    @Override
    public void destroy() {
        // With the handler detached, the proxy drops later callbacks instead of delivering them to
        // this discarded object; the registered extension stays on the router.
        mRouter.getRfb4ExtensionListenerProxy().setExtensionHandler(null);
    }

    @Override
    public void getAvailableProtocols() throws VNCAudioRouterException {
        // Set before the enabled check so that, if the extension is not yet enabled,
        // extensionEnabled sends the profile request once it is; it is cleared again if sending
        // fails.
        mAvailableProtocolsRequested = true;
        if (mEnabled) {
            try {
                getBtProfiles();
            } catch (VNCException e) {
                mAvailableProtocolsRequested = false;
                int errorCode = convertAndLogError(e.errorCode);
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to request BT profiles");
                throw new VNCAudioRouterException(errorCode);
            }
        } else {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO, "Extension not enabled, waiting for the enabled callback");
        }
    }

    @Override
    public void checkBluetoothConnection() throws VNCAudioRouterException {
        String btAddressStr = mRouter.getSettings().getParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS);
        if(btAddressStr == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO, "BT address not configured, unable to check BT connections");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_CONFIGURED);
        }
        if(!mEnabled) {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO, "Extension not enabled, unable to check BT connections");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.DISCONNECTED);
        }
        try {
            // The payload is the address text alone, and its byte count is taken from the string
            // length.
            sendExtensionMessage(BT_AUDIO_CHECK_CONNECTION_MSG_TYPE, btAddressStr.getBytes(), btAddressStr.length());
        } catch (VNCException e) {
            int errorCode = convertAndLogError(e.errorCode);
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to check BT connections");
            throw new VNCAudioRouterException(errorCode);
        }
    }

    @Override
    public void addLinks(int protocols) throws VNCAudioRouterException {
        String btAddressStr = mRouter.getSettings().getParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS);
        // The PIN is optional; only the address is required to build the request.
        String btPinStr = mRouter.getSettings().getParameter(VNCAudioRouter.ParameterKey.BT_PIN);
        if(btAddressStr == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO, "BT address not configured, unable to create BT connections");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_CONFIGURED);
        }
        if(!mEnabled) {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO, "Extension not enabled, unable to create BT connections");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.DISCONNECTED);
        }
        if(protocols == 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "No protocols specified for addLinks");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.INVALID_PARAMETER);
        }
        // Rejects any bit outside the profiles last reported by the server; e.g. with supported
        // 0x2 and protocols 0x6, 0x4 remains, so it is logged and NOT_SUPPORTED is thrown. Before
        // any profile reply the supported set is 0, so every request fails here.
        if((protocols & (~getSupportedProtocols())) != 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to addLinks, the following protocols are not supported " + (protocols & (~getSupportedProtocols())));
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_SUPPORTED);
        }
        int btAddressStrLength = btAddressStr.length();
        int btPinStrLength = 0;
        if(btPinStr != null) {
            btPinStrLength = btPinStr.length();
        }
        // Payload layout is the address bytes, a four-byte big-endian protocol mask, then the PIN
        // bytes if a PIN is set; e.g. a 17-character address, mask 0x6 and PIN "1234" give 17 + 4
        // + 4 = 25 bytes.
        int payloadSize = btAddressStrLength + 4 + btPinStrLength;
        byte[] payload = new byte[payloadSize];
        int payloadOffset = 0;
        System.arraycopy(btAddressStr.getBytes(), 0, payload, payloadOffset, btAddressStrLength);
        payloadOffset+=btAddressStrLength;
        setInt32(payload, payloadOffset, protocols);
        payloadOffset+=4;

        if(btPinStr != null) {
            System.arraycopy(btPinStr.getBytes(), 0, payload, payloadOffset, btPinStrLength);
            payloadOffset+=btPinStrLength;
        }

        // Accumulated before sending so the connect reply can be matched against everything asked
        // for since the last reply; the reply handler reads and clears it.
        mRequestedProtocols |= protocols;
        try {
            sendExtensionMessage(BT_AUDIO_CONNECT_MSG_TYPE, payload, payloadSize);
        } catch (VNCException e) {
            int errorCode = convertAndLogError(e.errorCode);
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to create BT connections");
            throw new VNCAudioRouterException(errorCode);
        }
    }

    @Override
    public void removeLinks(int protocols) throws VNCAudioRouterException {
        String btAddressStr = mRouter.getSettings().getParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS);
        if(btAddressStr == null) {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO, "BT address not configured, unable to remove BT connections");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_CONFIGURED);
        }
        if(!mEnabled) {
            mRouter.log(VNCAudioRouter.LogSeverity.INFO, "Extension not enabled, unable to remove BT connections");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.DISCONNECTED);
        }
        if(protocols == 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "No protocols specified for removeLinks");
            throw new VNCAudioRouterException(VNCAudioRouter.Error.INVALID_PARAMETER);
        }
        if((protocols & (~getSupportedProtocols())) != 0) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to removeLinks, the following protocols are not supported " + (protocols & (~getSupportedProtocols())));
            throw new VNCAudioRouterException(VNCAudioRouter.Error.NOT_SUPPORTED);
        }

        try {
            // Only the address is sent; the protocols argument is checked above but is not part of
            // the message.
            sendExtensionMessage(BT_AUDIO_DISCONNECT_MSG_TYPE, btAddressStr.getBytes(), btAddressStr.length());
        } catch (VNCException e) {
            int errorCode = convertAndLogError(e.errorCode);
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to remove BT connections");
            throw new VNCAudioRouterException(errorCode);
        }
    }

    // VNCExtensionListener interface
    public void extensionEnabled(VNCViewer viewer, VNCExtension extension, boolean enabled) {
        // Called through the proxy. A disable tells the listener the device is gone, and an enable
        // completes any profile request deferred by getAvailableProtocols.
        mEnabled = enabled;
        if(!enabled) {
            mRouter.log(VNCAudioRouter.LogSeverity.DEBUG, "Extension disabled");
            mRouter.getListener().deviceNotAvailable();
        } else {
            mRouter.log(VNCAudioRouter.LogSeverity.DEBUG, "Extension enabled");
            if(mAvailableProtocolsRequested) {
                try {
                    getBtProfiles();
                } catch (VNCException e) {
                    // No caller is waiting in this callback, so a send failure is reported through
                    // protocolCheckError instead of an exception.
                    mAvailableProtocolsRequested = false;
                    int errorCode = convertAndLogError(e.errorCode);
                    mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to request BT profiles");
                    mRouter.getListener().protocolCheckError(errorCode);
                }
            }
        }
    }

    public void extensionMessageReceived  (VNCViewer viewer, VNCExtension extension, byte[] payload, int offset, int length) {
        // Rejects messages shorter than the ten-byte header or whose range runs past the array,
        // before any field is read.
        if(payload == null || offset < 0 || length < BT_AUDIO_EXTENSION_HEADER_SIZE || length > payload.length - offset) {
            mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Malformed message received from server");
            return;
        }
        if(LOG_MESSAGES) {
            logMessage("Received", payload, offset, length);
        }
        int msgIndex = offset;
        // The version bytes are consulted only for unknown message types.
        int verMajor = payload[msgIndex++];
        int verMinor = payload[msgIndex++];
        int msgType = getInt32(payload, msgIndex);
        // Skips the whole header, including the four bytes after the type, which are not read.
        msgIndex = offset + BT_AUDIO_EXTENSION_HEADER_SIZE;
        switch(msgType) {
            case BT_AUDIO_GET_BT_PROFILES: {
                // A reply with no body is taken as supporting both HFP and A2DP; otherwise the
                // reported mask is limited to them, e.g. 0x16 becomes 0x6.
                int btProfiles = SUPPORTED_PROTOCOLS;
                if(length > (BT_AUDIO_EXTENSION_HEADER_SIZE)) {
                    btProfiles &= getInt32(payload, msgIndex);
                }
                // The supported set is replaced, not merged, so profiles the server no longer
                // reports stop passing the checks in addLinks and removeLinks.
                resetSupportedProtocols();
                addSupportedProtocols(btProfiles);
                // Records that the server side initiates the Bluetooth connection, readable
                // through getRemotingInfo.
                mRemotingInfoSettings.put(VNCAudioRouter.RemotingInfoKey.BT_START, VNCAudioRouter.RemotingInfoValue.BT_START_SERVER);

                mRouter.getListener().protocolsAvailable(getSupportedProtocols());
                break;
            }

            case BT_AUDIO_CHECK_CONNECTION_MSG_TYPE: {
                // Needs 22 bytes: header 10, outcome 1, enabled flag 1, bonded outcome 1, bonded
                // mask 4, connected outcome 1, connected mask 4.
                if((BT_AUDIO_EXTENSION_HEADER_SIZE + BT_ENABLED_SIZE + BT_AUDIO_EXTENSION_OUTCOME_SIZE + 
                   BT_AUDIO_EXTENSION_OUTCOME_SIZE + BT_AUDIO_EXTENSION_OUTCOME_SIZE +
                   BT_PROFILE_SIZE + BT_PROFILE_SIZE) <= length) {
                    int outcome = payload[msgIndex++] & 0xFF;
                    // An outcome byte of 0xFF is mapped to GENERAL (65535), which one byte cannot
                    // hold; other values pass through unchanged.
                    if(outcome == 0xFF) outcome = VNCAudioRouter.Error.GENERAL;
                    boolean enabled = (payload[msgIndex++] == 0)?false:true;
                    int bondedOutcome = payload[msgIndex++] & 0xFF;
                    if(bondedOutcome == 0xFF) bondedOutcome = VNCAudioRouter.Error.GENERAL;
                    int bondedProfiles = getInt32(payload, msgIndex);
                    msgIndex+=4;
                    int connectedOutcome = payload[msgIndex++] & 0xFF;
                    if(connectedOutcome == 0xFF) connectedOutcome = VNCAudioRouter.Error.GENERAL;
                    int connectedProfiles = getInt32(payload, msgIndex);
                    msgIndex+=4;
                    String btAddress = null;
                    // The address is optional at the end of the message
                    if ((msgIndex - offset + BT_ADDRESS_SIZE) <= length) {
                        // Decoded with the platform default charset.
                        btAddress = new String(payload, msgIndex, BT_ADDRESS_SIZE);
                    }
                    mRouter.getListener().bluetoothConnectionStatus(VNCAudioRouter.Error.NONE, outcome, enabled, bondedOutcome, bondedProfiles,
                        connectedOutcome, connectedProfiles, btAddress);
                } else {
                    mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Malformed response received from server for check connection request");
                }
                break;
            }

            case BT_AUDIO_CONNECT_MSG_TYPE: {
                String btAddress;
                // Taken and cleared first, so the next connect starts from zero whether or not
                // this reply is well formed.
                int requestedProtocols = mRequestedProtocols;
                mRequestedProtocols = 0;

                // Needs 32 bytes: header 10, outcome 1, mask 4, address 17.
                if((BT_AUDIO_EXTENSION_HEADER_SIZE + BT_AUDIO_EXTENSION_OUTCOME_SIZE + 
                   BT_PROFILE_SIZE + BT_ADDRESS_SIZE) <= length) {
                    int outcome = payload[msgIndex++] & 0xFF;
                    if(outcome == 0xFF) outcome = VNCAudioRouter.Error.GENERAL;
                    int connectedProfiles = getInt32(payload, msgIndex);
                    // Profiles the server reports but that were not requested are dropped; e.g.
                    // requested 0x2 and reported 0x6 yield 0x2.
                    connectedProfiles &= requestedProtocols;
                    msgIndex+=4;
                    btAddress = new String(payload, msgIndex, BT_ADDRESS_SIZE);

                    switch(outcome) {
                        case VNCAudioRouter.Error.NONE: {
                            mRouter.getListener().linkAdded(connectedProfiles, new VNCAudioRouter.ExtraInfo(btAddress));
                            break;
                        }

                        case VNCAudioRouter.Error.PARTIAL_CONNECT: {
                            mRouter.getListener().linkAdded(connectedProfiles, new VNCAudioRouter.ExtraInfo(btAddress));
                            // The rest of the request is reported as failed; e.g. requested 0x6
                            // and connected 0x2 give a failure for 0x4.
                            mRouter.getListener().linkFailed(requestedProtocols & (~connectedProfiles), VNCAudioRouter.Error.GENERAL, new VNCAudioRouter.ExtraInfo(btAddress));
                            break;
                        }

                        default: {
                            // Any other outcome fails the whole request with the server's code.
                            mRouter.getListener().linkFailed(requestedProtocols, outcome, new VNCAudioRouter.ExtraInfo(btAddress));
                            break;
                        }
                    }
                } else {
                    mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Malformed response received from server for connect request");
                    mRouter.getListener().linkFailed(requestedProtocols, VNCAudioRouter.Error.GENERAL, null);
                }
                break;
            }

            case BT_AUDIO_DISCONNECT_MSG_TYPE: {
                String btAddress;

                // Needs 28 bytes: header 10, outcome 1, address 17.
                if((BT_AUDIO_EXTENSION_HEADER_SIZE + BT_AUDIO_EXTENSION_OUTCOME_SIZE + 
                   BT_ADDRESS_SIZE) <= length) {
                    int outcome = payload[msgIndex++] & 0xFF;
                    if(outcome == 0xFF) outcome = VNCAudioRouter.Error.GENERAL;
                    btAddress = new String(payload, msgIndex, BT_ADDRESS_SIZE);

                    switch(outcome) {
                        case VNCAudioRouter.Error.NONE: {
                            // The reply carries no mask, so removal is reported for both HFP and
                            // A2DP whatever was requested.
                            mRouter.getListener().linkRemoved((VNCAudioRouter.Protocol.BT_A2DP | VNCAudioRouter.Protocol.BT_HFP), new VNCAudioRouter.ExtraInfo(btAddress));
                            break;
                        }

                        default: {
                            mRouter.getListener().linkRemovalFailed((VNCAudioRouter.Protocol.BT_A2DP | VNCAudioRouter.Protocol.BT_HFP), outcome, new VNCAudioRouter.ExtraInfo(btAddress));
                            break;
                        }
                    }
                } else {
                    mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Malformed response received from server for disconnect request");
                    mRouter.getListener().linkRemovalFailed((VNCAudioRouter.Protocol.BT_A2DP | VNCAudioRouter.Protocol.BT_HFP), VNCAudioRouter.Error.GENERAL, null);
                }
                break;
            }

            default: {
                // A peer with a newer version gets an empty reply of the same type; an unknown
                // type from the same or an older version is only logged.
                if(verMajor > BT_AUDIO_VERSION_MAJOR || (verMajor == BT_AUDIO_VERSION_MAJOR && verMinor > BT_AUDIO_VERSION_MINOR)) {
                    mRouter.log(VNCAudioRouter.LogSeverity.WARNING, "Unkown message type received from the server using newer version");

                    // Reply with an empty message of the same type
                    try {
                        // With a null payload and zero length, the reply is just the header.
                        sendExtensionMessage(msgType, null, 0);
                    } catch (VNCException e) {
                        mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to send 'unkown' response message, error " + e.errorCode);
                    }
                } else {
                    mRouter.log(VNCAudioRouter.LogSeverity.WARNING, "Unkown message type received from the server");
                }
            }
        }
    }

    // Private methods
    private void registerExtensionIfNeeded() throws VNCException {
        Rfb4ExtensionListenerProxy listenerProxy = mRouter.getRfb4ExtensionListenerProxy();
        // Read before taking over as handler, so an enable that arrived earlier, while another
        // handler or none was attached, is not missed.
        mEnabled = listenerProxy.isExtensionEnabled();
        listenerProxy.setExtensionHandler(this);

        // The extension is registered once per router and reused by later usages; the proxy, not
        // this object, is the listener the viewer holds.
        if(mRouter.getRfb4Extension() == null) {
            VNCExtension extension = mRouter.getViewer().registerExtension(BT_AUDIO_EXTENSION_NAME, listenerProxy);
            mRouter.setRfb4Extension(extension);
        }
    }

    private void getBtProfiles() throws VNCException {
        sendExtensionMessage(BT_AUDIO_GET_BT_PROFILES, null, 0);
    }

    private void sendExtensionMessage(int msgType, byte[] payload, int payloadLength) throws VNCException {
        // The array starts zeroed, so header bytes 6 to 9 are sent as zero.
        byte[] dataToSend = new byte[payloadLength + BT_AUDIO_EXTENSION_HEADER_SIZE];
        Arrays.fill(dataToSend, (byte)0);
                        
        dataToSend[0] = BT_AUDIO_VERSION_MAJOR;
        dataToSend[1] = BT_AUDIO_VERSION_MINOR;
        setInt32(dataToSend, 2, msgType);

        if(payload != null) {
            System.arraycopy(payload, 0, dataToSend, BT_AUDIO_EXTENSION_HEADER_SIZE, payloadLength);
        }

        if(LOG_MESSAGES) {
            logMessage("Sending", dataToSend, 0, dataToSend.length);
        }
        mRouter.getViewer().sendExtensionMessage(mRouter.getRfb4Extension(), dataToSend, 0, payloadLength + BT_AUDIO_EXTENSION_HEADER_SIZE);
    }

    /**
     * Writes val big-endian; e.g. 0x00000006 becomes 00 00 00 06.
     */
    private void setInt32(byte[] array, int offset, int val) {
        array[offset] = (byte)((val >> 24) & 0xff);
        array[offset+1] = (byte)((val >> 16) & 0xff);
        array[offset+2] = (byte)((val >> 8) & 0xff);
        array[offset+3] = (byte)(val & 0xff);
    }

    private int getInt32(byte[] array, int offset) {
        int val = 0;
        // The top byte needs no mask because shifting by 24 pushes its sign-extension bits out;
        // e.g. FF 00 00 02 reads as 0xFF000002.
        val |= (array[offset] << 24);
        val |= ((array[offset+1] & 0xff) << 16);
        val |= ((array[offset+2] & 0xff) << 8);
        val |= (array[offset+3] & 0xff);
        return val;
    }

    private void logMessage(String prepend, byte[] msg, int offset, int length) {
        StringBuilder strBuilder = new StringBuilder(prepend);
        strBuilder.append(" ");
        for(int i = 0; i < length; ++i) {
            strBuilder.append(String.format("%02X ", msg[i]));
        }
        mRouter.log(VNCAudioRouter.LogSeverity.DEBUG, strBuilder.toString());
    }

    private int convertAndLogError(int viewerError) {
        int errorCode = VNCAudioRouter.Error.GENERAL;
        // The listed viewer codes are translated with a specific log line; any other code becomes
        // GENERAL and is logged as a number.
        switch(viewerError) {
            case 23: {
                errorCode = VNCAudioRouter.Error.INVALID_PARAMETER;
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "The extension message sent is too large");
                break;
            }

            case 35: {
                errorCode = VNCAudioRouter.Error.NOT_STARTED;
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Request can't be made while the Viewer thread is not running");
                break;
            }

            case 36: {
                errorCode = VNCAudioRouter.Error.DISCONNECTED;
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "The extension hasn't been enabled");
                break;
            }

            case 37: {
                errorCode = VNCAudioRouter.Error.NOT_SUPPORTED;
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Extension messages are not supported by the RFB version");
                break;
            }

            case 39: {
                errorCode = VNCAudioRouter.Error.INSUFFICIENT_BUFFER_SPACE;
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Not enough buffer space to send the extension message. Try again later");
                break;
            }

            default: {
                mRouter.log(VNCAudioRouter.LogSeverity.ERROR, "Unable to complete viewer SDK request, error " + viewerError);
            }
        }
        return errorCode;
    }

    /**
     * Written into every header and compared with incoming versions to decide whether an unknown
     * type gets an empty reply.
     */
    private static final int BT_AUDIO_VERSION_MAJOR = 1;
    private static final int BT_AUDIO_VERSION_MINOR = 1;
    private static final String BT_AUDIO_EXTENSION_NAME = "com.lantarex.bluetooth.audio";
    /**
     * Two version bytes, a four-byte type, and four more bytes that are sent as zero and skipped
     * on receipt.
     */
    private static final int BT_AUDIO_EXTENSION_HEADER_SIZE = 2 + 4 + 4;
    private static final int BT_AUDIO_EXTENSION_OUTCOME_SIZE = 1;
    private static final int BT_ENABLED_SIZE = 1;
    private static final int BT_PROFILE_SIZE = 4;
    /**
     * Matches the 17-character colon form that Usage validates.
     */
    private static final int BT_ADDRESS_SIZE = 17;

    private static final int BT_AUDIO_CHECK_CONNECTION_MSG_TYPE = 1;
    private static final int BT_AUDIO_CONNECT_MSG_TYPE = 2;
    private static final int BT_AUDIO_DISCONNECT_MSG_TYPE = 3;
    private static final int BT_AUDIO_GET_BT_PROFILES = 4;
    /**
     * Caps every profile mask the server reports.
     */
    private static final int SUPPORTED_PROTOCOLS = VNCAudioRouter.Protocol.BT_HFP | VNCAudioRouter.Protocol.BT_A2DP;

    private boolean mEnabled = false;
    /**
     * Bits passed to addLinks since the last connect reply.
     */
    private int mRequestedProtocols = 0;
    /**
     * Set when getAvailableProtocols is called, so that an enable arriving later still sends the
     * profile request.
     */
    private boolean mAvailableProtocolsRequested = false;

    /**
     * When true, each sent and received message is logged as hex at DEBUG.
     */
    private static final boolean LOG_MESSAGES = false;
}
