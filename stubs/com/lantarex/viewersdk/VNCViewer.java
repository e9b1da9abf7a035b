/*
 * Stand-in for the viewer SDK's viewer (the SDK is its maker's and no registry serves it): a
 * small RFB (VNC) viewer. The wire protocol's messages are encoded and decoded by the served
 * vernacular library; this class keeps the command string, the session thread, the pixel
 * conversion into the frame buffer and the calls to the listener. No licence can be checked
 * here: every licence is refused and no feature is licensed.
 */
package com.lantarex.viewersdk;

import android.graphics.Rect;

import com.shinyhut.vernacular.client.VernacularConfig;
import com.shinyhut.vernacular.client.VncSession;
import com.shinyhut.vernacular.client.exceptions.AuthenticationFailedException;
import com.shinyhut.vernacular.protocol.handshaking.Handshaker;
import com.shinyhut.vernacular.protocol.messages.ClientCutText;
import com.shinyhut.vernacular.protocol.messages.Encodable;
import com.shinyhut.vernacular.protocol.messages.Encoding;
import com.shinyhut.vernacular.protocol.messages.FramebufferUpdate;
import com.shinyhut.vernacular.protocol.messages.FramebufferUpdateRequest;
import com.shinyhut.vernacular.protocol.messages.KeyEvent;
import com.shinyhut.vernacular.protocol.messages.PixelFormat;
import com.shinyhut.vernacular.protocol.messages.PointerEvent;
import com.shinyhut.vernacular.protocol.messages.Rectangle;
import com.shinyhut.vernacular.protocol.messages.ServerCutText;
import com.shinyhut.vernacular.protocol.messages.ServerInit;
import com.shinyhut.vernacular.protocol.messages.SetEncodings;
import com.shinyhut.vernacular.protocol.messages.SetPixelFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VNCViewer {

    // Error codes, named by VNCViewerSDK.getErrorName
    static final int NETWORK_UNREACHABLE = 1;
    static final int HOST_UNREACHABLE = 2;
    static final int UNKNOWN_HOST = 3;
    static final int CONNECTION_TIMED_OUT = 4;
    static final int CONNECTION_REFUSED = 5;
    static final int DISCONNECTED = 6;
    static final int SERVER_REFUSED = 7;
    static final int INVALID_COMMAND_STRING = 8;
    static final int AUTHENTICATION_FAILURE = 10;
    static final int LOCAL_CLOSE = 11;
    static final int LICENSE_NOT_VALID = 12;
    static final int NOT_RUNNING = 35;
    static final int EXTENSION_NOT_ENABLED = 36;

    /** getProperty key: 1 while a session runs. */
    private static final int PROPERTY_RUNNING = 1;
    private static final int TIMEOUT_MS = 10000;
    private static final String COMMAND_PREFIX = "vnccmd:";

    private final VNCViewerNativeFrameBuffer frameBuffer;
    private final Map<String, String> parameters = new HashMap<String, String>();
    private volatile VNCViewerListener listener;
    private volatile Session session;
    private int alphaMax;
    private int alphaShift;

    protected VNCViewer(VNCViewerNativeFrameBuffer frameBuffer) {
        this.frameBuffer = frameBuffer;
    }

    public void setListener(VNCViewerListener listener) {
        this.listener = listener;
    }

    public void setParameter(String name, String value) throws VNCException {
        parameters.put(name, value);
    }

    /** Alpha bits set in every pixel written to the frame buffer. */
    public void setFrameBufferAlphaMask(int max, int shift) {
        alphaMax = max;
        alphaShift = shift;
    }

    public void addLicense(InputStream license) throws VNCException {
        throw new VNCException(LICENSE_NOT_VALID);
    }

    public boolean localFeatureCheck(int[] featureIds) throws VNCException {
        return false;
    }

    public VNCExtension registerExtension(String name, VNCExtensionListener extensionListener) throws VNCException {
        return new VNCExtension(name, extensionListener);
    }

    /** A standard RFB server never enables an extension, so no message can be sent on one. */
    public void sendExtensionMessage(VNCExtension extension, byte[] data, int offset, int length) throws VNCException {
        throw new VNCException(getProperty(PROPERTY_RUNNING) == 1 ? EXTENSION_NOT_ENABLED : NOT_RUNNING);
    }

    /**
     * Starts a session from a command string "vnccmd:v=1;t=C;a=HOST;p=PORT" on a thread of its
     * own; the port defaults to 5900.
     */
    public void processCommandString(String commandString) throws VNCException {
        Map<String, String> fields = new HashMap<String, String>();
        if (commandString == null || !commandString.startsWith(COMMAND_PREFIX)) {
            throw new VNCException(INVALID_COMMAND_STRING);
        }
        for (String field : commandString.substring(COMMAND_PREFIX.length()).split(";")) {
            int equals = field.indexOf('=');
            if (equals < 1) {
                throw new VNCException(INVALID_COMMAND_STRING);
            }
            fields.put(field.substring(0, equals), field.substring(equals + 1));
        }
        String host = fields.get("a");
        if (!"1".equals(fields.get("v")) || !"C".equals(fields.get("t")) || host == null || host.isEmpty()) {
            throw new VNCException(INVALID_COMMAND_STRING);
        }
        int port;
        try {
            port = fields.containsKey("p") ? Integer.parseInt(fields.get("p")) : 5900;
        } catch (NumberFormatException e) {
            throw new VNCException(INVALID_COMMAND_STRING);
        }
        session = new Session(host, port);
        session.start();
    }

    public void credentialsResult(int result, String username, String password) {
        Session current = session;
        if (current != null) {
            current.answerCredentials(password);
        }
    }

    public void verifyServerIdentityResult(boolean accepted) {
    }

    public int getProperty(int property) {
        Session current = session;
        return (property == PROPERTY_RUNNING && current != null && current.running) ? 1 : 0;
    }

    public void setPixelFormat(VNCPixelFormat format) {
        Session current = session;
        if (current != null) {
            current.setPixelFormat(new PixelFormat(format.bitsPerPixel, format.depth, format.bigEndian,
                    format.trueColor, format.redMax, format.greenMax, format.blueMax,
                    format.redShift, format.greenShift, format.blueShift));
        }
    }

    /** The last update is drawn: ask for the next one. */
    public void frameBufferRendered() {
        Session current = session;
        if (current != null) {
            current.requestUpdate();
        }
    }

    public void sendPointerEvent(int buttonMask, int x, int y) {
        List<Boolean> buttons = new ArrayList<Boolean>();
        for (int button = 0; button < 8; button++) {
            buttons.add((buttonMask & (1 << button)) != 0);
        }
        int maxX = Math.max(frameBuffer.getWidth() - 1, 0);
        int maxY = Math.max(frameBuffer.getHeight() - 1, 0);
        send(new PointerEvent(Math.min(Math.max(x, 0), maxX), Math.min(Math.max(y, 0), maxY), buttons));
    }

    public void sendDeviceKeyOrKeyEvent(boolean down, int keysym) {
        send(new KeyEvent(keysym, down));
    }

    public void sendClientCutText(String text) {
        send(new ClientCutText(text));
    }

    /** Ends the session; the listener hears error 11 once it has ended. */
    public void reset() {
        Session current = session;
        if (current != null) {
            current.close(LOCAL_CLOSE);
        }
    }

    /** Ends the session without a word to the listener, and frees the viewer. */
    public void destroy() {
        listener = null;
        reset();
        session = null;
    }

    private void send(Encodable message) {
        Session current = session;
        if (current != null && current.running) {
            current.send(message);
        }
    }

    private static int connectError(IOException e) {
        if (e instanceof UnknownHostException) {
            return UNKNOWN_HOST;
        }
        if (e instanceof NoRouteToHostException) {
            return HOST_UNREACHABLE;
        }
        if (e instanceof SocketTimeoutException) {
            return CONNECTION_TIMED_OUT;
        }
        if (e instanceof ConnectException && !String.valueOf(e.getMessage()).contains("unreachable")) {
            return CONNECTION_REFUSED;
        }
        return NETWORK_UNREACHABLE;
    }

    /** One colour component scaled from one maximum to another. */
    private static int scale(int component, int fromMax, int toMax) {
        if (fromMax == toMax) {
            return component;
        }
        return fromMax == 0 ? 0 : (component * toMax + fromMax / 2) / fromMax;
    }

    private class Session extends Thread {
        private final String host;
        private final int port;
        private final Socket socket = new Socket();
        private final Object sendLock = new Object();
        private OutputStream out;
        private volatile PixelFormat wireFormat;
        volatile boolean running;
        private boolean updateDrawPending;
        private int endCode = 0;
        private boolean credentialsAnswered;
        private String password;

        Session(String host, int port) {
            super("VNC session " + host + ":" + port);
            this.host = host;
            this.port = port;
        }

        @Override
        public void run() {
            try {
                socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            } catch (IOException e) {
                close(connectError(e));
            }
            PushbackInputStream in = null;
            if (!isClosed()) {
                try {
                    socket.setSoTimeout(TIMEOUT_MS);
                    in = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()));
                    out = socket.getOutputStream();
                    VernacularConfig config = new VernacularConfig();
                    config.setPasswordSupplier(this::askPassword);
                    new Handshaker().handshake(new VncSession(config, in, out));
                    out.write(1); // ClientInit: share the desktop
                    out.flush();
                    ServerInit init = ServerInit.decode(in);
                    socket.setSoTimeout(0);
                    start(init);
                } catch (AuthenticationFailedException e) {
                    close(AUTHENTICATION_FAILURE);
                } catch (Exception e) {
                    close(SERVER_REFUSED);
                }
            }
            try {
                while (!isClosed()) {
                    readMessage(in);
                }
            } catch (Exception e) {
                close(DISCONNECTED);
            }
            VNCViewerListener current = listener;
            if (current != null) {
                current.error(endCode);
            }
        }

        private void start(ServerInit init) {
            PixelFormat server = init.getPixelFormat();
            wireFormat = server;
            frameBuffer.resize(init.getFramebufferWidth(), init.getFramebufferHeight());
            running = true;
            listener.serverInit(init.getFramebufferWidth(), init.getFramebufferHeight(), init.getName(),
                    new VNCPixelFormat().setBitsPerPixel(server.getBitsPerPixel()).setDepth(server.getDepth())
                            .setBigEndianFlag(server.isBigEndian()).setTrueColorFlag(server.isTrueColor())
                            .setRedShift(server.getRedShift()).setGreenShift(server.getGreenShift())
                            .setBlueShift(server.getBlueShift()).setRedMax(server.getRedMax())
                            .setGreenMax(server.getGreenMax()).setBlueMax(server.getBlueMax()));
            // Raw is the one encoding decoded here, so a preferred encoding other than Raw is not asked for
            send(new SetEncodings(Encoding.RAW, Encoding.DESKTOP_SIZE));
            send(new FramebufferUpdateRequest(false, 0, 0, frameBuffer.getWidth(), frameBuffer.getHeight()));
        }

        private void readMessage(PushbackInputStream in) throws Exception {
            int type = in.read();
            if (type < 0) {
                throw new EOFException();
            }
            DataInputStream data = new DataInputStream(in);
            switch (type) {
                case 0:
                    in.unread(type);
                    readUpdate(data, FramebufferUpdate.decode(in).getNumberOfRectangles());
                    break;
                case 1: // SetColourMapEntries: true colour is used, so the entries are skipped
                    data.readFully(new byte[3]);
                    data.readFully(new byte[6 * data.readUnsignedShort()]);
                    break;
                case 2:
                    listener.bell();
                    break;
                case 3:
                    in.unread(type);
                    listener.serverCutText(ServerCutText.decode(in).getText());
                    break;
                default:
                    throw new IOException("Unknown server message " + type);
            }
        }

        private void readUpdate(DataInputStream in, int rectangles) throws Exception {
            listener.frameBufferUpdateStart();
            List<Rect> damaged = new ArrayList<Rect>();
            for (int i = 0; i < rectangles; i++) {
                Rectangle rectangle = Rectangle.decode(in);
                int x = rectangle.getX();
                int y = rectangle.getY();
                int width = rectangle.getWidth();
                int height = rectangle.getHeight();
                if (rectangle.getEncoding() == Encoding.DESKTOP_SIZE) {
                    frameBuffer.resize(width, height);
                    listener.desktopResize(width, height);
                } else {
                    PixelFormat format = wireFormat;
                    byte[] raw = new byte[width * height * format.getBytesPerPixel()];
                    in.readFully(raw);
                    frameBuffer.lockPixels();
                    try {
                        putPixels(raw, format, x, y, width, height);
                    } finally {
                        frameBuffer.unlockPixels();
                    }
                }
                damaged.add(new Rect(x, y, x + width, y + height));
            }
            synchronized (sendLock) {
                updateDrawPending = true;
            }
            listener.frameBufferUpdateEndEx(damaged.toArray(new Rect[damaged.size()]));
        }

        /** Converts pixels from the wire format into the frame buffer's own format. */
        private void putPixels(byte[] raw, PixelFormat from, int x0, int y0, int width, int height) {
            VNCPixelFormat to = frameBuffer.format;
            int bytes = from.getBytesPerPixel();
            int at = 0;
            for (int y = y0; y < y0 + height; y++) {
                for (int x = x0; x < x0 + width; x++) {
                    int value = 0;
                    for (int b = 0; b < bytes; b++) {
                        value |= (raw[at + b] & 0xFF) << (8 * (from.isBigEndian() ? bytes - 1 - b : b));
                    }
                    at += bytes;
                    int red = scale((value >>> from.getRedShift()) & from.getRedMax(), from.getRedMax(), to.redMax);
                    int green = scale((value >>> from.getGreenShift()) & from.getGreenMax(), from.getGreenMax(), to.greenMax);
                    int blue = scale((value >>> from.getBlueShift()) & from.getBlueMax(), from.getBlueMax(), to.blueMax);
                    frameBuffer.put(x, y, (red << to.redShift) | (green << to.greenShift)
                            | (blue << to.blueShift) | (alphaMax << alphaShift));
                }
            }
        }

        void setPixelFormat(PixelFormat format) {
            synchronized (sendLock) {
                send(new SetPixelFormat(format));
                wireFormat = format;
            }
        }

        void requestUpdate() {
            synchronized (sendLock) {
                if (updateDrawPending) {
                    updateDrawPending = false;
                    send(new FramebufferUpdateRequest(true, 0, 0, frameBuffer.getWidth(), frameBuffer.getHeight()));
                }
            }
        }

        void send(Encodable message) {
            synchronized (sendLock) {
                try {
                    message.encode(out);
                    out.flush();
                } catch (IOException e) {
                    close(DISCONNECTED); // the session thread reports it
                }
            }
        }

        private synchronized String askPassword() {
            credentialsAnswered = false;
            listener.credentials(false, true);
            while (!credentialsAnswered && endCode == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return password;
        }

        synchronized void answerCredentials(String answer) {
            password = answer;
            credentialsAnswered = true;
            notifyAll();
        }

        synchronized boolean isClosed() {
            return endCode != 0;
        }

        /** Ends the session once, keeping the first reason. */
        synchronized void close(int code) {
            if (endCode == 0) {
                endCode = code;
                running = false;
                notifyAll();
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }
}
