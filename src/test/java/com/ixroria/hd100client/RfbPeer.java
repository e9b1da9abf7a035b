/*
 * Plays the server side of an RFB 3.8 session for tests on a daemon thread that starts in the
 * constructor. That thread accepts one viewer, runs the handshake, then turns each client message
 * into a line of text on the received queue. The test thread reads that queue with expect and
 * writes server messages through the shared out stream. The send methods may only be called after
 * the viewer's ClientInit has been recorded, because out is set only once a connection is
 * accepted.
 */
package com.ixroria.hd100client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A scripted RFB 3.8 server on loopback for the viewer's tests: it takes one connection, does the
 * handshake (no security, or VNC authentication against a password), sends ServerInit with a
 * 32 bpp little-endian format (red shift 16), then records each client message as text and sends
 * what the test asks.
 */
final class RfbPeer implements AutoCloseable {

    /**
     * Filled only by the serve thread: one line per client message, plus "client-init N",
     * "auth-failed", or "closed" when reading stops.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    /**
     * Port 0 lets the system pick a free port, and the backlog is 1 because only one viewer is
     * ever accepted.
     */
    private final ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
    private final String password;
    private final int width;
    private final int height;
    /**
     * Volatile because these are set on the serve thread and read by the test thread in close and
     * the send methods.
     */
    private volatile Socket socket;
    private volatile DataOutputStream out;

    RfbPeer(String password, int width, int height) throws IOException {
        this.password = password;
        this.width = width;
        this.height = height;
        Thread thread = new Thread(this::serve, "RFB peer");
        thread.setDaemon(true);
        thread.start();
    }

    String commandString() {
        return "vnccmd:v=1;t=C;a=127.0.0.1;p=" + server.getLocalPort();
    }

    /** The next client message that starts with prefix, skipping others. */
    String expect(String prefix) throws InterruptedException {
        // The deadline is shared across skipped messages, so the whole search takes at most 8 s.
        // Once the deadline has passed, poll only returns messages that are already queued.
        long end = System.currentTimeMillis() + 8000;
        String message;
        while ((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (message.startsWith(prefix)) {
                return message;
            }
        }
        throw new AssertionError("the viewer sent no " + prefix);
    }

    /** A FramebufferUpdate of one Raw rectangle whose pixels are already in the wire format. */
    void sendRaw(int x, int y, int w, int h, byte[] pixels) throws IOException {
        sendRectangle(x, y, w, h, 0, pixels);
    }

    /** A FramebufferUpdate of one DesktopSize pseudo-rectangle: the screen is now w x h. */
    void sendDesktopSize(int w, int h) throws IOException {
        sendRectangle(0, 0, w, h, -223, new byte[0]);
    }

    /**
     * Synchronized together with sendCutText, so the bytes of two server messages written from
     * different threads cannot interleave.
     */
    private synchronized void sendRectangle(int x, int y, int w, int h, int encoding, byte[] pixels) throws IOException {
        // Message type 0 (FramebufferUpdate) and one padding byte, then a rectangle count of 1.
        out.write(new byte[] {0, 0});
        out.writeShort(1);
        out.writeShort(x);
        out.writeShort(y);
        out.writeShort(w);
        out.writeShort(h);
        out.writeInt(encoding);
        out.write(pixels);
        out.flush();
    }

    synchronized void sendCutText(String text) throws IOException {
        // Message type 3 (ServerCutText) and three padding bytes.
        out.write(new byte[] {3, 0, 0, 0});
        // writeBytes writes one low byte per char, so the char count equals the byte count that
        // follows.
        out.writeInt(text.length());
        out.writeBytes(text);
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    private void serve() {
        try (Socket accepted = server.accept()) {
            socket = accepted;
            DataInputStream in = new DataInputStream(accepted.getInputStream());
            out = new DataOutputStream(accepted.getOutputStream());
            out.writeBytes("RFB 003.008\n");
            // Reads the client's 12-byte version reply without checking it.
            in.readFully(new byte[12]);
            // Offers exactly one security type: 1 when there is no password, 2 for VNC
            // authentication.
            out.write(new byte[] {1, (byte) (password == null ? 1 : 2)});
            // Reads the client's chosen type without checking it; the branch below follows the
            // password, not this byte.
            in.readByte();
            if (password != null) {
                // A fixed challenge, so the expected response depends only on the password.
                byte[] challenge = "0123456789abcdef".getBytes();
                out.write(challenge);
                byte[] response = new byte[16];
                in.readFully(response);
                if (!java.util.Arrays.equals(response, vncEncrypt(challenge))) {
                    // SecurityResult failed, then the reason's length (13, the length of "Auth
                    // rejected") and its text. Returning here closes the socket, and "closed" is
                    // not added.
                    out.writeInt(1);
                    out.writeInt(13);
                    out.writeBytes("Auth rejected");
                    out.flush();
                    received.add("auth-failed");
                    return;
                }
            }
            out.writeInt(0);
            // The client's shared-desktop flag, recorded as a number.
            received.add("client-init " + in.readByte());
            out.writeShort(width);
            out.writeShort(height);
            out.write(new byte[] {32, 24, 0, 1, 0, (byte) 255, 0, (byte) 255, 0, (byte) 255, 16, 8, 0, 0, 0, 0});
            out.writeInt(4);
            out.writeBytes("peer");
            out.flush();
            // Stops only when readMessage throws: end of stream, a closed socket, or an unknown
            // message type, all of which end up as "closed".
            while (true) {
                received.add(readMessage(in));
            }
        } catch (Exception e) {
            received.add("closed");
        }
    }

    private static String readMessage(DataInputStream in) throws IOException {
        int type = in.readUnsignedByte();
        switch (type) {
            case 0:
                in.readFully(new byte[3]);
                byte[] format = new byte[16];
                in.readFully(format);
                return "set-pixel-format bpp=" + format[0] + " depth=" + format[1] + " shifts="
                        + format[10] + "," + format[11] + "," + format[12];
            case 2:
                in.readByte();
                StringBuilder encodings = new StringBuilder("set-encodings");
                for (int n = in.readUnsignedShort(); n > 0; n--) {
                    encodings.append(' ').append(in.readInt());
                }
                return encodings.toString();
            case 3:
                // Java evaluates concatenation from left to right, so the fields are read in wire
                // order: incremental, x, y, width, height, for example "update-request
                // incremental=1 0,0 640x480".
                return "update-request incremental=" + in.readByte() + " " + in.readUnsignedShort() + ","
                        + in.readUnsignedShort() + " " + in.readUnsignedShort() + "x" + in.readUnsignedShort();
            case 4:
                boolean down = in.readByte() != 0;
                in.readShort();
                // Skips the two padding bytes and prints the keysym in hex.
                return "key " + (down ? "down " : "up ") + Integer.toHexString(in.readInt());
            case 5:
                return "pointer " + in.readUnsignedByte() + " " + in.readUnsignedShort() + "," + in.readUnsignedShort();
            case 6:
                in.readFully(new byte[3]);
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                return "cut-text " + new String(text, "ISO-8859-1");
            default:
                throw new IOException("unexpected client message " + type);
        }
    }

    /** VNC authentication's answer: the challenge DES-encrypted with the bit-reversed password. */
    private byte[] vncEncrypt(byte[] challenge) throws Exception {
        // Eight key bytes, zero-filled when the password is shorter; characters after the eighth
        // are ignored.
        byte[] key = new byte[8];
        for (int i = 0; i < Math.min(8, password.length()); i++) {
            // Reversing all 32 bits moves the char's low byte, bit-reversed, into the top byte,
            // and >>>24 brings it back down. For example, 'a' is 0x61 (01100001) and becomes 0x86
            // (10000110).
            key[i] = (byte) (Integer.reverse(password.charAt(i)) >>> 24);
        }
        // With ECB and no padding, the 16-byte challenge is encrypted as two separate DES blocks.
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return des.doFinal(challenge);
    }
}
