/*
 * Provides the three things the router's caller hands in. The first is a viewer subclass that
 * passes the licence check and captures the extension; the second is a listener that turns each
 * callback into a line of text; the third is an entity that keeps values in a map and records each
 * asynchronous request. Nothing answers on its own: tests call enable, reply or the captured
 * entity listener to play the other side. The hex helpers convert between bytes and upper-case hex
 * text, the form tests use to write expected messages and replies.
 */
package com.lantarex.audiorouter;

import com.lantarex.discoverysdk.VNCDiscoverySDKException;
import com.lantarex.discoverysdk.VNCEntity;
import com.lantarex.discoverysdk.VNCEntityValueListener;
import com.lantarex.viewersdk.VNCException;
import com.lantarex.viewersdk.VNCExtension;
import com.lantarex.viewersdk.VNCExtensionListener;
import com.lantarex.viewersdk.VNCPixelFormat;
import com.lantarex.viewersdk.VNCViewer;
import com.lantarex.viewersdk.VNCViewerNativeFrameBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the router's caller hands in, as the tests' own: a licensed viewer, a listener, an entity. */
final class RouterFakes {

    /**
     * No instances; the class only groups the nested types and static helpers.
     */
    private RouterFakes() {
    }

    /** A viewer whose licence check the test answers true, recording the extension messages. */
    static class LicensedViewer extends VNCViewer {
        /**
         * Each extension message sent, as upper-case hex with no separators, in sending order.
         */
        final List<String> sent = new ArrayList<String>();
        VNCExtension extension;
        VNCExtensionListener extensionListener;
        String extensionName;
        /**
         * While nonzero, each send throws a VNCException with this code instead of recording.
         */
        int failWith;

        LicensedViewer() {
            super(new VNCViewerNativeFrameBuffer(VNCPixelFormat.RGB_888));
        }

        @Override
        public boolean localFeatureCheck(int[] featureIds) {
            // True only when exactly one feature is asked for and it is 167; any other list fails
            // the check.
            return featureIds.length == 1 && featureIds[0] == 167;
        }

        @Override
        public VNCExtension registerExtension(String name, VNCExtensionListener listener) throws VNCException {
            extensionName = name;
            extensionListener = listener;
            // Delegates to the real registration, so the router gets a genuine extension handle,
            // which enable and reply pass back to its listener.
            extension = super.registerExtension(name, listener);
            return extension;
        }

        @Override
        public void sendExtensionMessage(VNCExtension ext, byte[] data, int offset, int length) throws VNCException {
            if (failWith != 0) {
                throw new VNCException(failWith);
            }
            sent.add(hex(data, offset, length));
        }

        /** The server enables the extension, or sends a message on it. */
        void enable() {
            // Only works after the router has registered, since extensionListener is null until
            // then.
            extensionListener.extensionEnabled(this, extension, true);
        }

        void reply(String hexMessage) {
            // The hex text is expected to have even length; bytes drops a trailing odd digit.
            byte[] message = bytes(hexMessage);
            extensionListener.extensionMessageReceived(this, extension, message, 0, message.length);
        }
    }

    /** Records each listener call as text. */
    static class Events implements VNCAudioRouter.Listener {
        final List<String> events = new ArrayList<String>();
        final List<String> logs = new ArrayList<String>();

        /**
         * RTP-in info prints its address, payload types, IPL and MPL. Other info prints only its
         * address, and null prints as the word null.
         */
        private static String info(VNCAudioRouter.ExtraInfo info) {
            if (info instanceof VNCAudioRouter.RtpInExtraInfo) {
                VNCAudioRouter.RtpInExtraInfo rtp = (VNCAudioRouter.RtpInExtraInfo) info;
                return rtp.address + " " + rtp.payloadTypes + " " + rtp.audioIpl + " " + rtp.audioMpl;
            }
            return info == null ? "null" : info.address;
        }

        public void linkAdded(int protocol, VNCAudioRouter.ExtraInfo info) {
            events.add("linkAdded " + protocol + " " + info(info));
        }

        public void linkRemoved(int protocol, VNCAudioRouter.ExtraInfo info) {
            events.add("linkRemoved " + protocol + " " + info(info));
        }

        public void linkFailed(int protocols, int error, VNCAudioRouter.ExtraInfo info) {
            events.add("linkFailed " + protocols + " " + error + " " + info(info));
        }

        public void linkRemovalFailed(int protocol, int error, VNCAudioRouter.ExtraInfo info) {
            events.add("linkRemovalFailed " + protocol + " " + error + " " + info(info));
        }

        public void deviceNotAvailable() {
            events.add("deviceNotAvailable");
        }

        public void protocolsAvailable(int protocols) {
            events.add("protocolsAvailable " + protocols);
        }

        public void protocolCheckError(int error) {
            events.add("protocolCheckError " + error);
        }

        public void bluetoothConnectionStatus(int outcome, int connectionStatus, boolean ready, int pairingOutcome,
                int pairedDevices, int deviceStatus, int controls, String activeDevice) {
            events.add("bluetoothConnectionStatus " + outcome + " " + connectionStatus + " " + ready + " " + pairingOutcome
                    + " " + pairedDevices + " " + deviceStatus + " " + controls + " " + activeDevice);
        }

        public void log(int severity, String msg) {
            // Severity first as a number, then the message, which is the form the tests compare
            // against.
            logs.add(severity + " " + msg);
        }
    }

    /** A MirrorLink device's values; requests are recorded and answered by the test. */
    static class Entity implements VNCEntity {
        /**
         * Keys join an app id and a value name with a colon. A key present with a null value still
         * counts as present.
         */
        final Map<String, String> values = new HashMap<String, String>();
        final List<String> requests = new ArrayList<String>();
        VNCEntityValueListener listener;
        boolean cancelled;

        public String fetchValueBlocking(String key, int timeout) throws VNCDiscoverySDKException {
            // Only absent keys throw, with code 4. A key mapped to null returns null.
            if (!values.containsKey(key)) {
                throw new VNCDiscoverySDKException(4);
            }
            return values.get(key);
        }

        public void postValueBlocking(String key, String value, int timeout) {
            // Blocking posts are recorded as key=value, and asynchronous ones as key, a space,
            // then value, so tests can tell the two apart.
            requests.add("post " + key + "=" + value);
        }

        public int fetchValue(VNCEntityValueListener from, String key, int timeout) {
            requests.add("fetch " + key);
            // The id returned is the list's new size, so ids rise 1, 2, 3 until a test clears the
            // list. Tests pass their own ids back to the listener.
            return requests.size();
        }

        public int postValue(VNCEntityValueListener from, String key, String value, int timeout) {
            requests.add("post " + key + " " + value);
            return requests.size();
        }

        public void cancelRequests(VNCEntityValueListener from) {
            // Only raises the flag; recorded requests stay in the list.
            cancelled = true;
        }

        public void addListener(VNCEntityValueListener added) {
            // Holds a single listener, so a new add replaces the old one.
            listener = added;
        }

        public void removeListener(VNCEntityValueListener removed) {
            // Clears only when the listener being removed is the current one; removing any other
            // leaves it in place.
            if (listener == removed) {
                listener = null;
            }
        }

        /**
         * Takes name, value pairs and stores each value under appId:name; an even argument count
         * is expected.
         */
        void app(String appId, String... keyValues) {
            for (int i = 0; i < keyValues.length; i += 2) {
                values.put(appId + ":" + keyValues[i], keyValues[i + 1]);
            }
        }
    }

    static String hex(byte[] data, int offset, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            // Each byte prints as two upper-case digits; Formatter treats a negative Byte as
            // unsigned, so -1 prints FF.
            text.append(String.format("%02X", data[i]));
        }
        return text.toString();
    }

    static String hex(String ascii) {
        // Uses the text's length as the byte count, which matches getBytes for plain ASCII text.
        return hex(ascii.getBytes(), 0, ascii.length());
    }

    static byte[] bytes(String hexText) {
        byte[] bytes = new byte[hexText.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Parses each pair of digits as base 16. Values 128 to 255 wrap to negative bytes
            // through the cast.
            bytes[i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
