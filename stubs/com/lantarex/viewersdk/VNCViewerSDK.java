/*
 * Stand-in for the viewer SDK's entry points (the SDK is its maker's and no registry serves it):
 * makes viewers, RSA keys, and names the error codes that the stand-in viewer reports.
 */
package com.lantarex.viewersdk;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class VNCViewerSDK {

    private static final Map<Integer, String> ERROR_NAMES = new HashMap<Integer, String>();
    static {
        ERROR_NAMES.put(0, "None");
        ERROR_NAMES.put(VNCViewer.NETWORK_UNREACHABLE, "NetworkUnreachable");
        ERROR_NAMES.put(VNCViewer.HOST_UNREACHABLE, "HostUnreachable");
        ERROR_NAMES.put(VNCViewer.UNKNOWN_HOST, "UnknownHost");
        ERROR_NAMES.put(VNCViewer.CONNECTION_TIMED_OUT, "ConnectionTimedOut");
        ERROR_NAMES.put(VNCViewer.CONNECTION_REFUSED, "ConnectionRefused");
        ERROR_NAMES.put(VNCViewer.DISCONNECTED, "Disconnected");
        ERROR_NAMES.put(VNCViewer.SERVER_REFUSED, "ServerRefused");
        ERROR_NAMES.put(VNCViewer.INVALID_COMMAND_STRING, "InvalidCommandString");
        ERROR_NAMES.put(VNCViewer.AUTHENTICATION_FAILURE, "AuthenticationFailure");
        ERROR_NAMES.put(VNCViewer.LOCAL_CLOSE, "LocalClose");
        ERROR_NAMES.put(VNCViewer.LICENSE_NOT_VALID, "LicenseNotValid");
        ERROR_NAMES.put(VNCViewer.NOT_RUNNING, "ViewerNotRunning");
        ERROR_NAMES.put(VNCViewer.EXTENSION_NOT_ENABLED, "ExtensionNotEnabled");
    }

    public static VNCViewer viewerCreate(VNCViewerNativeFrameBuffer frameBuffer) throws VNCException {
        return new VNCViewer(frameBuffer);
    }

    /** A new RSA key pair of the given size, private then public key, as PEM text. */
    public static String generateRSAKeys(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(bits);
            KeyPair pair = generator.generateKeyPair();
            Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes());
            return "-----BEGIN PRIVATE KEY-----\n" + pem.encodeToString(pair.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n-----BEGIN PUBLIC KEY-----\n"
                    + pem.encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name of an error code that the stand-in reports, or null for any other. */
    public static String getErrorName(int errorCode) {
        return ERROR_NAMES.get(errorCode);
    }
}
