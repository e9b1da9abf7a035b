package com.lantarex.audiorouter;

import com.lantarex.discoverysdk.VNCEntity;

public interface VNCAudioRouter {

    /**
     * Bit flags that can be ORed into one mask; ANY sets every bit.
     */
    class Protocol {

        public static final int UNDEFINED                           = 0;
        public static final int ANY                                 = 0xFFFFFFFF;

        // RFB4 Extension protocols
        public static final int BT_HFP                              = 0x0000002;
        public static final int BT_A2DP                             = 0x0000004;

        // RTP protocols
        public static final int RTP_IN                              = 0x0000010;
        /**
         * RTP_OUT uses the lower bit value than RTP_IN.
         */
        public static final int RTP_OUT                             = 0x0000008;
        public static final int RTP_VOICE_COMMAND                   = 0x0000020;
    }

    /**
     * Codes 1 to 13 can come from the server in an extension reply; codes from 100 up are raised
     * by the router itself.
     */
    class Error {

        public static final int NONE                                = 0;
        public static final int BT_NOT_SUPPORTED                    = 1;   // Mobile device doesn't have Bluetooth stack.
        public static final int MANUAL_ONLY                         = 2;   // Only setup allowed manually through system Bluetooth settings.
        public static final int AUTH_FAILURE                        = 3;   // Authentication failure - Incorrect PIN - User denied pairing.
        public static final int USER_NEEDED                         = 4;   // Action by user required
        public static final int PROTOCOL_NOT_SUPPORTED              = 5;   // Mobile device doesn't support Bluetooth profile.
        public static final int INVALID_ADDRESS                     = 6;   // Bluetooth address invalid
        public static final int DEVICE_NOT_FOUND                    = 7;   // Bluetooth device can't be found.
        public static final int MANUAL_PIN_NEEDED                   = 8;   // Manual PIN entry required to enable pairing.
        public static final int MANUAL_PAIRING_NEEDED               = 9;   // Manual pairing method required to enable pairing.
        public static final int PROFILE_NOT_DETERMINED              = 10;  // Profile can't be determined - either not attempted or incompatible.
        public static final int PARTIAL_CONNECT                     = 11;  // Partial connect - some profiles can't be set up.
        public static final int BT_OFF                              = 12;  // Mobile device Bluetooth is off or not initialized.
        public static final int NOT_AUTHORIZED                      = 13;  // Application not authorized to use Bluetooth
        public static final int NOT_FOUND                           = 100; // No devices discovered of the right type
        public static final int INVALID_PARAMETER                   = 101; // Invalid parameter passed into the library
        public static final int OUT_OF_MEMORY                       = 102; // Ran out of memory
        public static final int NOT_SUPPORTED                       = 103; // Operation not supported by protocol or server
        public static final int ALREADY_EXISTS                      = 104; // Already exists
        public static final int NOT_CONFIGURED                      = 105; // Not properly configured
        public static final int DISCONNECTED                        = 106; // Not connected to the server
        public static final int INSUFFICIENT_BUFFER_SPACE           = 107; // Not enough buffer space to send the extension message. Try again later
        public static final int NOT_STARTED                         = 108; // API was not started
        public static final int TOO_BIG                             = 109; // The message is too big
        public static final int CONFLICT                            = 110; // The requested resource is locked by another thread
        public static final int TIMED_OUT                           = 111; // The request timed out
        public static final int SHUTTING_DOWN                       = 112; // Thread is shutting down
        public static final int USAGE_NOT_SET                       = 113; // Audio Router usage not chosen by user
        public static final int NOT_LICENSED                        = 114; // Not properly licensed
        /**
         * Also stands in for a server outcome of 0xFF and for unmapped viewer errors.
         */
        public static final int GENERAL                             = 65535;
    }

    class LogSeverity {

        public static final int CRITICAL                            = 0;
        public static final int ERROR                               = 10;
        public static final int WARNING                             = 20;
        public static final int INFO                                = 30;
        public static final int DEBUG                               = 100;
    }

    class ParameterKey {

        public static final String BT_ADDRESS                       = "btAddress";
        public static final String BT_START                         = "btStart";
        public static final String BT_PIN                           = "btPin";
        public static final String RTP_PAYLOAD_TYPE                 = "rtpPayloadType";
        public static final String RTP_AUDIO_IPL                    = "rtpAudioIpl";
        public static final String RTP_AUDIO_MPL                    = "rtpAudioMpl";
    }

    class ParameterValue {

        /**
         * The same strings as RemotingInfoValue, so a parameter value and a remoting info value
         * can be compared directly.
         */
        public static final String BT_START_SERVER                  = "2";
        public static final String BT_START_CLIENT                  = "1";
    }

    class RemotingInfoKey {

        public static final String BT_START                         = "btStart";             // Describes which Audio Router initiates the Bluetooth connection.
        public static final String RTP_IN_FORMAT                    = "rtpInFormat";         // Describes the audio stream format the Server sends to the Client.
        public static final String RTP_OUT_FORMAT                   = "rtpOutFormat";        // Describes the audio stream format the Client sends to the Server.
        public static final String RTP_VOICE_COMMAND_FORMAT         = "rtpVoiceCommandFormat"; // Describes the voice command stream format the Client sends to the Server.
    }

    class RemotingInfoValue {

        public static final String BT_START_SERVER                  = "2";
        public static final String BT_START_CLIENT                  = "1";
        /**
         * Both values comma-separated.
         */
        public static final String BT_START_BOTH                    = "1,2";
    }

    class ExtraInfo {

        public ExtraInfo(String btAddress) {
            address = btAddress;
        }

        public String address = null;
    }

    class RtpInExtraInfo extends ExtraInfo {

        public RtpInExtraInfo(String stationAddress, String remoteRtpPayloadTypes, String remoteAudioIpl, String remoteAudioMpl) {
            super(stationAddress);
            payloadTypes = remoteRtpPayloadTypes;
            audioIpl = remoteAudioIpl;
            audioMpl = remoteAudioMpl;
        }

        public String payloadTypes = null;
        public String audioIpl = null;
        public String audioMpl = null;
    }

    interface Listener {

        // Audio Router notifications to the client
        void linkAdded(int protocol, ExtraInfo info);

        void linkRemoved(int protocol, ExtraInfo info);

        void linkFailed(int protocols, int error, ExtraInfo info);

        void linkRemovalFailed(int protocol, int error, ExtraInfo info);

        void deviceNotAvailable();

        void protocolsAvailable(int protocols);

        void protocolCheckError(int error);

        /**
         * From the extension, outcome is always NONE and connectionStatus carries the server's
         * first outcome byte; activeDevice is null when the reply holds no address.
         */
        void bluetoothConnectionStatus(int outcome, int connectionStatus, boolean ready, int pairingOutcome, int pairedDevices,
                                                int deviceStatus, int controls, String activeDevice);

        void log(int severity, String msg);
    }

    void setLoggingSeverity(int severity);
    String getRemotingInfo(String key) throws VNCAudioRouterException;
    String getParameter(String key) throws VNCAudioRouterException;
    void setParameter(String key, String value) throws VNCAudioRouterException;
    void getAvailableProtocols() throws VNCAudioRouterException;
    void addLinks(int protocols) throws VNCAudioRouterException;
    void removeLinks(int protocols) throws VNCAudioRouterException;
    void checkBluetoothConnection() throws VNCAudioRouterException;
    void useNone() throws VNCAudioRouterException;
    void useMirrorLinkDevice(VNCEntity mirrorLink) throws VNCAudioRouterException;
    void useRfb4Extension() throws VNCAudioRouterException;
    void destroy();
}
