/*
 * Exercises the audio router through its factory and public calls. RouterFakes supplies the
 * licensed viewer, the recording listener and the device entity. Two modes are covered. In the RFB
 * 4 extension mode, each request is checked as the hex the viewer sent, and each reply is injected
 * as hex through the extension listener. In the entity mode, the test answers each fetch and post
 * by calling the entity's listener with a chosen request id. Calls such as addLinks return before
 * any reply, and their results reach the listener only when the test feeds the matching replies in
 * the order the router issued the requests.
 */
package com.lantarex.audiorouter;

import static com.lantarex.audiorouter.RouterFakes.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantarex.viewersdk.VNCPixelFormat;
import com.lantarex.viewersdk.VNCViewer;
import com.lantarex.viewersdk.VNCViewerNativeFrameBuffer;
import com.lantarex.viewersdk.VNCViewerSDK;

import java.util.Arrays;

import org.junit.Test;

/** Jobs 22 to 25: the audio-router library as its caller uses it. */
public class AudioRouterTest {

    /**
     * Upper case and colon-separated; the router refuses lower-case and dash-separated forms of
     * the same address.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";
    /**
     * Protocols are bits combined with | into masks. The events show HFP is 2 and A2DP is 4, for
     * example a mask of 6 for both.
     */
    private static final int HFP = VNCAudioRouter.Protocol.BT_HFP;
    private static final int A2DP = VNCAudioRouter.Protocol.BT_A2DP;

    /**
     * JUnit makes a new test object per test method, so each test gets a fresh viewer and
     * listener.
     */
    private final RouterFakes.LicensedViewer viewer = new RouterFakes.LicensedViewer();
    private final RouterFakes.Events listener = new RouterFakes.Events();

    /**
     * Lets lambdas and method references that throw VNCAudioRouterException be handed to
     * assertRefused.
     */
    private interface Call {
        void run() throws VNCAudioRouterException;
    }

    /**
     * Passes only if the call throws with exactly this errorCode. A normal return fails the test,
     * and any other exception type propagates out.
     */
    private static void assertRefused(int errorCode, Call call) {
        try {
            call.run();
            fail("expected error " + errorCode);
        } catch (VNCAudioRouterException e) {
            assertEquals(errorCode, e.errorCode);
        }
    }

    private static String header(String majorMinor, int type) {
        // Builds a message header as hex text: the four-digit version, the type as eight hex
        // digits, then eight zero digits. For example, header("0101", 4) is "0101" + "00000004" +
        // "00000000".
        return majorMinor + String.format("%08X", type) + "00000000";
    }

    @Test
    public void createIsRefusedWithoutALicenceOrAnArgument() throws Exception {
        // A plain viewer fails the router's licence check, unlike LicensedViewer.
        final VNCViewer unlicensed = VNCViewerSDK.viewerCreate(new VNCViewerNativeFrameBuffer(VNCPixelFormat.RGB_888));
        assertRefused(VNCAudioRouter.Error.NOT_LICENSED, () -> VNCAudioRouterFactory.create(unlicensed, listener));
        // A null viewer or a null listener is refused as an invalid parameter.
        assertRefused(VNCAudioRouter.Error.INVALID_PARAMETER, () -> VNCAudioRouterFactory.create(null, listener));
        assertRefused(VNCAudioRouter.Error.INVALID_PARAMETER, () -> VNCAudioRouterFactory.create(viewer, null));
    }

    @Test
    public void rfb4ExtensionSendsEachRequestAndDecodesEachReply() throws Exception {
        VNCAudioRouter router = VNCAudioRouterFactory.create(viewer, listener);
        // Choosing extension mode registers the extension with the viewer under this name.
        router.useRfb4Extension();
        assertEquals("com.lantarex.bluetooth.audio", viewer.extensionName);
        // Before the server enables the extension the protocols request is held back. enable then
        // makes it go out as a type 4 message.
        router.getAvailableProtocols();
        assertTrue(viewer.sent.isEmpty());
        viewer.enable();
        assertEquals(header("0101", 4), viewer.sent.remove(0));
        // The reply mask 0x0E is 14, but only 6, the HFP and A2DP bits, is reported; the 8 bit is
        // dropped in this mode.
        viewer.reply(header("0101", 4) + "0000000E");
        assertEquals("protocolsAvailable 6", listener.events.remove(0));
        assertEquals("2", router.getRemotingInfo(VNCAudioRouter.RemotingInfoKey.BT_START));

        router.setParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS, ADDRESS);
        router.setParameter(VNCAudioRouter.ParameterKey.BT_PIN, "1234");
        router.addLinks(HFP | A2DP);
        // The add request carries the address as ASCII hex, the mask 6 as eight hex digits, then
        // the PIN as ASCII hex.
        assertEquals(header("0101", 2) + hex(ADDRESS) + "00000006" + hex("1234"), viewer.sent.remove(0));
        // Status 00 with mask 6 gives one linkAdded for both bits.
        viewer.reply(header("0101", 2) + "00" + "00000006" + hex(ADDRESS));
        router.addLinks(HFP | A2DP);
        // Status 0B with mask 2 reports 2 as added and fails the rest of the requested 6, that is
        // 4, with 65535.
        viewer.reply(header("0101", 2) + "0B" + "00000002" + hex(ADDRESS));
        router.addLinks(HFP);
        // Status 07 with an empty mask fails the requested HFP bit, passing the status 7 through
        // as the error.
        viewer.reply(header("0101", 2) + "07" + "00000000" + hex(ADDRESS));
        assertEquals(Arrays.asList("linkAdded 6 " + ADDRESS, "linkAdded 2 " + ADDRESS, "linkFailed 4 65535 " + ADDRESS,
                "linkFailed 2 7 " + ADDRESS), listener.events);
        listener.events.clear();
        viewer.sent.clear();

        // The connection check sends type 1 with just the address. Its reply is decoded field by
        // field into one bluetoothConnectionStatus event carrying the address.
        router.checkBluetoothConnection();
        assertEquals(header("0101", 1) + hex(ADDRESS), viewer.sent.remove(0));
        viewer.reply(header("0101", 1) + "00" + "01" + "00" + "00000006" + "FF" + "00000002" + hex(ADDRESS));
        assertEquals("bluetoothConnectionStatus 0 0 true 0 6 65535 2 " + ADDRESS, listener.events.remove(0));

        // The removal events name mask 6 although only HFP was asked for. A status 00 reply counts
        // as removed, and status 03 fails with 3 as the error.
        router.removeLinks(HFP);
        assertEquals(header("0101", 3) + hex(ADDRESS), viewer.sent.remove(0));
        viewer.reply(header("0101", 3) + "00" + hex(ADDRESS));
        viewer.reply(header("0101", 3) + "03" + hex(ADDRESS));
        assertEquals(Arrays.asList("linkRemoved 6 " + ADDRESS, "linkRemovalFailed 6 3 " + ADDRESS), listener.events);
    }

    @Test
    public void rfb4ExtensionHandlesMalformedAndUnknownReplies() throws Exception {
        VNCAudioRouter router = VNCAudioRouterFactory.create(viewer, listener);
        // Logging at ERROR keeps the listener's log list to errors such as the malformed-message
        // one.
        router.setLoggingSeverity(VNCAudioRouter.LogSeverity.ERROR);
        router.useRfb4Extension();
        viewer.enable();
        // Answers the protocols request, so mask 6 is available before the add.
        viewer.reply(header("0101", 4) + "00000006");
        router.setParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS, ADDRESS);
        router.addLinks(A2DP);
        // An add reply cut off after its status fails the whole A2DP request with 65535 and no
        // extra info. Event 0 is the earlier protocolsAvailable.
        viewer.reply(header("0101", 2) + "00");
        // Five bytes are shorter than a header, so they are only logged as malformed.
        viewer.reply("0101000000");
        assertEquals("linkFailed 4 65535 null", listener.events.get(1));
        assertEquals("10 Malformed message received from server", listener.logs.get(listener.logs.size() - 1));

        viewer.sent.clear();
        // An unknown type in the router's own version 0101 is ignored. The same type in another
        // version, 0200, is answered with a bare 0101 header of that type.
        viewer.reply(header("0101", 9));
        assertTrue(viewer.sent.isEmpty());
        viewer.reply(header("0200", 9));
        assertEquals(Arrays.asList(header("0101", 9)), viewer.sent);
    }

    @Test
    public void rfb4ExtensionChecksItsParametersAndState() throws Exception {
        final VNCAudioRouter router = VNCAudioRouterFactory.create(viewer, listener);
        // With no mode chosen, both calls tried here are refused as USAGE_NOT_SET.
        assertRefused(VNCAudioRouter.Error.USAGE_NOT_SET, router::getAvailableProtocols);
        assertRefused(VNCAudioRouter.Error.USAGE_NOT_SET, () -> router.setParameter(VNCAudioRouter.ParameterKey.BT_PIN, "1"));
        router.useRfb4Extension();
        assertRefused(VNCAudioRouter.Error.INVALID_PARAMETER,
                () -> router.setParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS, "00:11:22:aa:bb:cc"));
        assertRefused(VNCAudioRouter.Error.INVALID_PARAMETER,
                () -> router.setParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS, "00-11-22-AA-BB-CC"));
        // The RTP payload type is not supported in extension mode.
        assertRefused(VNCAudioRouter.Error.NOT_SUPPORTED,
                () -> router.setParameter(VNCAudioRouter.ParameterKey.RTP_PAYLOAD_TYPE, "98"));
        // Adding links needs the address, then an enabled extension, then an available protocol.
        // The refusals below change in that order as the setup grows.
        assertRefused(VNCAudioRouter.Error.NOT_CONFIGURED, () -> router.addLinks(HFP));
        router.setParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS, ADDRESS);
        assertEquals(ADDRESS, router.getParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS));
        assertRefused(VNCAudioRouter.Error.DISCONNECTED, () -> router.addLinks(HFP));
        viewer.enable();
        // After enable but before any protocols reply, HFP is refused as not supported.
        assertRefused(VNCAudioRouter.Error.NOT_SUPPORTED, () -> router.addLinks(HFP));
        // Once sending fails, the protocols request is refused as DISCONNECTED.
        viewer.failWith = 36; // the extension is not enabled by the server
        assertRefused(VNCAudioRouter.Error.DISCONNECTED, router::getAvailableProtocols);
    }

    /**
     * The app list has six entries, with an empty one between hfp and busy. Each app's values sit
     * under keys made of its id, a colon and the value name. busy is an A2DP app marked NA, and
     * voice is an incoming RTP app carrying a category value.
     */
    private RouterFakes.Entity mirrorLinkDevice() {
        RouterFakes.Entity entity = new RouterFakes.Entity();
        entity.values.put("type", "mirrorlink");
        entity.values.put("appList", "out;in;voice;hfp;;busy");
        // The format string mixes numbers and words. The router keeps the payload types 0, 98 and
        // 99, taking 99 out of x99y.
        entity.app("out", "remotingInfo:protocolID", "RTP", "remotingInfo:format", "0 PCMU 98 x99y",
                "remotingInfo:direction", "out", "uri", "rtp://out");
        entity.app("in", "remotingInfo:protocolID", "RTP", "remotingInfo:direction", "in",
                "remotingInfo:audioIPL", "4800", "remotingInfo:audioMPL", "9600", "uri", "rtp://in");
        entity.app("voice", "remotingInfo:protocolID", "RTP", "remotingInfo:direction", "in",
                "appInfo:appCategory", "0xf0000010");
        entity.app("hfp", "remotingInfo:protocolID", "BTHFP", "resourceStatus", "free", "uri", "bt://hfp");
        entity.app("busy", "remotingInfo:protocolID", "BTA2DP", "resourceStatus", "NA");
        entity.values.put("root:device:X_connectivity:bluetooth:startConnection", "0");
        return entity;
    }

    @Test
    public void mirrorLinkAppListGivesTheProtocolsAndAddLinksLaunchesThem() throws Exception {
        RouterFakes.Entity device = mirrorLinkDevice();
        VNCAudioRouter router = VNCAudioRouterFactory.create(viewer, listener);
        router.useMirrorLinkDevice(device);
        router.getAvailableProtocols();
        // The protocols request becomes an asynchronous fetch of appList, which the test answers
        // with id 1.
        assertEquals("fetch appList", device.requests.get(0));
        device.listener.fetchValueResponse(device, 1, "appList", 0, device.values.get("appList"));
        // The available mask is 2+8+16+32=58. A2DP, bit 4, is absent while busy is marked NA.
        assertEquals("protocolsAvailable " + (HFP | 8 | 16 | 32), listener.events.remove(0));
        assertEquals("0,98,99", router.getRemotingInfo(VNCAudioRouter.RemotingInfoKey.RTP_OUT_FORMAT));
        assertEquals("1", router.getRemotingInfo(VNCAudioRouter.RemotingInfoKey.BT_START));

        router.setParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS, ADDRESS);
        // Adding first terminates each chosen app. Each answered termination leads to a
        // client-profile fetch; the fetch reply leads to blocking posts of the profile values and
        // a setClientProfile post.
        router.addLinks(HFP | 16);
        device.requests.clear();
        device.listener.postValueOutcome(device, 2, "hfp", "terminateApplication", 0);
        device.listener.postValueOutcome(device, 3, "in", "terminateApplication", 0);
        assertEquals(Arrays.asList("fetch getClientProfile", "fetch getClientProfile"), device.requests);
        device.requests.clear();
        device.listener.fetchValueResponse(device, 4, "getClientProfile", 0, null);
        // The address goes out without colons, startConnection as false and the client id as
        // mirroLinkClient. The three RTP values are posted as null here.
        assertEquals(Arrays.asList("post clientProfile:rtpStreaming:payloadType=null", "post clientProfile:rtpStreaming:audioIPL=null",
                "post clientProfile:rtpStreaming:audioMPL=null", "post clientProfile:connectivity:bluetooth:bdAddr=001122AABBCC",
                "post clientProfile:connectivity:bluetooth:startConnection=false", "post clientProfile:clientID=mirroLinkClient",
                "post setClientProfile null"), device.requests);
        device.requests.clear();
        device.listener.postValueOutcome(device, 5, "setClientProfile", null, 0);
        // After setClientProfile succeeds, each app is launched. Each successful launch gives a
        // linkAdded: the Bluetooth app's uri, and for the incoming RTP app its uri, payload types,
        // and the IPL and MPL values 4800 and 9600.
        assertEquals(Arrays.asList("post hfp launchApplication", "post in launchApplication"), device.requests);
        device.listener.postValueOutcome(device, 6, "hfp", "launchApplication", 0);
        device.listener.postValueOutcome(device, 7, "in", "launchApplication", 0);
        assertEquals(Arrays.asList("linkAdded 2 bt://hfp", "linkAdded 16 rtp://in 0,98,99 4800 9600"), listener.events);
        listener.events.clear();

        // Removing bit 8 terminates both out and voice. voice's outcome 14 is reported for bit 32
        // as error 111.
        router.removeLinks(8);
        device.listener.postValueOutcome(device, 8, "out", "terminateApplication", 0);
        device.listener.postValueOutcome(device, 9, "voice", "terminateApplication", 14);
        assertEquals(Arrays.asList("linkRemoved 8 null", "linkRemovalFailed 32 111 null"), listener.events);
    }

    @Test
    public void mirrorLinkRefusesA2dpWithRtpOutAndFollowsADisappearingDevice() throws Exception {
        RouterFakes.Entity device = mirrorLinkDevice();
        // The key stays in the map with a null value, so a blocking fetch of it returns null
        // rather than throwing.
        device.app("busy", "resourceStatus", null); // no status: available
        VNCAudioRouter router = VNCAudioRouterFactory.create(viewer, listener);
        router.useMirrorLinkDevice(device);
        router.getAvailableProtocols();
        device.listener.fetchValueResponse(device, 1, "appList", 0, device.values.get("appList"));
        router.setParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS, ADDRESS);
        // Asking for A2DP together with RTP out, 4|8=12, fails the whole mask with error 110 once
        // the profile is set.
        router.addLinks(A2DP | 8);
        device.listener.postValueOutcome(device, 2, "busy", "terminateApplication", 0);
        device.listener.postValueOutcome(device, 3, "out", "terminateApplication", 0);
        device.listener.fetchValueResponse(device, 4, "getClientProfile", 0, null);
        device.listener.postValueOutcome(device, 5, "setClientProfile", null, 0);
        assertEquals("linkFailed 12 110 null", listener.events.get(1));

        // When the device disappears, the router reports it, cancels its pending requests and
        // detaches its listener. Later calls fail with NOT_FOUND.
        device.listener.disappeared(device);
        assertEquals("deviceNotAvailable", listener.events.get(2));
        assertTrue(device.cancelled);
        assertNull(device.listener);
        assertRefused(VNCAudioRouter.Error.NOT_FOUND, router::getAvailableProtocols);

        RouterFakes.Entity other = new RouterFakes.Entity();
        // An entity with a different type value is refused when the mode is chosen.
        other.values.put("type", "printer");
        assertRefused(VNCAudioRouter.Error.INVALID_PARAMETER, () -> router.useMirrorLinkDevice(other));
    }

    @Test
    public void useNoneAndDestroyEndTheModeAndLogsFollowTheSeverity() throws Exception {
        RouterFakes.Entity device = mirrorLinkDevice();
        final VNCAudioRouter router = VNCAudioRouterFactory.create(viewer, listener);
        router.useMirrorLinkDevice(device);
        // useNone detaches the router from the entity and returns it to the unset state.
        router.useNone();
        assertNull(device.listener);
        assertRefused(VNCAudioRouter.Error.USAGE_NOT_SET, router::getAvailableProtocols);

        router.useMirrorLinkDevice(device);
        // destroy detaches in the same way, and the router still answers USAGE_NOT_SET afterwards.
        router.destroy();
        assertNull(device.listener);
        assertRefused(VNCAudioRouter.Error.USAGE_NOT_SET, router::checkBluetoothConnection);

        router.useNone();
        // At the starting severity the mode change logs nothing. At DEBUG it is logged with
        // severity 100.
        assertTrue(listener.logs.isEmpty());
        router.setLoggingSeverity(VNCAudioRouter.LogSeverity.DEBUG);
        router.useNone();
        assertEquals("100 Requested mode none", listener.logs.get(0));
        // At WARNING, the bad-address refusal still logs its error, severity 10, naming the
        // expected address format.
        router.setLoggingSeverity(VNCAudioRouter.LogSeverity.WARNING);
        listener.logs.clear();
        router.useRfb4Extension();
        assertRefused(VNCAudioRouter.Error.INVALID_PARAMETER,
                () -> router.setParameter(VNCAudioRouter.ParameterKey.BT_ADDRESS, "bad"));
        assertEquals(Arrays.asList("10 BT address 'bad' doesn't have the correct format: 00:11:22:AA:BB:CC"), listener.logs);
    }
}
