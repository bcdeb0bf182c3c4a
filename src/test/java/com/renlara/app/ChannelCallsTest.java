/*
 * Each test builds MainActivity under Robolectric and talks to it as the UI does. call encodes a
 * method call and hands it to the engine's platform-message entry with a ReplyWrapper around
 * recorder, then returns the newest reply. Replies pile up in one list across calls, so a test can
 * compare the whole sequence and can see a reply that comes only later, such as one after a
 * consent result. Started intents are read back one by one. tearDown resets the service's static
 * error and config, which would otherwise carry over into the next test.
 */
package com.renlara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.DiagLog;
import unnamed.LibboxPlatformHandler;
import unnamed.ReplyWrapper;
import unnamed.ServiceUtils;
import unnamed.StandardCodec;

/** The Flutter UI's calls on MainActivity's channel, sent through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChannelCallsTest {
    final StandardCodec codec = StandardCodec.INSTANCE;
    /**
     * Errors are kept as "error CODE" and missing methods as "not implemented", so every outcome
     * compares as one list entry.
     */
    final List<Object> replies = new ArrayList<>();
    final ChannelResult recorder = new ChannelResult() {
        @Override
        public void success(Object result) {
            replies.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            replies.add("error " + errorCode);
        }

        @Override
        public void notImplemented() {
            replies.add("not implemented");
        }
    };
    MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ZixiaVpnService.lastError = null;
        ZixiaVpnService.lastConfig = null;
    }

    Object call(String method, Object arguments) {
        LibboxPlatformHandler ui = new LibboxPlatformHandler(activity.engine, AppHost.CHANNEL, codec);
        activity.engine.handlePlatformMessage(AppHost.CHANNEL, codec.encodeMethodCall(new ChannelCall(method, arguments)),
                new ReplyWrapper(1, ui, recorder));
        // Replies are never cleared, so a call that has not answered yet returns the previous
        // call's reply, or null before the first reply.
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    Intent startedService() {
        // Each read takes the next intent off the application's started-service queue; null means
        // no further service was started.
        return shadowOf(activity.getApplication()).getNextStartedService();
    }

    @Test
    public void startTunnelWaitsForVpnConsent() {
        Map<String, Object> params = new HashMap<>();
        params.put("password", "pw");
        Map<String, Object> args = new HashMap<>();
        args.put("protocol", "hysteria2");
        args.put("host", "h.example");
        // A fractional port is accepted, and the START intent below carries 443, the whole part.
        args.put("port", 443.9);
        args.put("params", params);
        call("startTunnel", args);
        // No reply yet: the activity waits for the consent result before it answers.
        assertTrue(replies.isEmpty());
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(23063, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // RESULT_OK answers true, and only then is the START intent sent.
        assertEquals(List.of(true), replies);
        Intent start = startedService();
        assertEquals("com.example.zixia_vpn.START", start.getAction());
        assertEquals("hysteria2", start.getStringExtra("protocol"));
        assertEquals("h.example", start.getStringExtra("host"));
        assertEquals(443, start.getIntExtra("port", -1));
        // routeMode was not passed, so the intent carries "smart".
        assertEquals("smart", start.getStringExtra("routeMode"));
        assertEquals(params, start.getSerializableExtra("params"));

        // The prepare result is unchanged, so the second start asks for consent again; a refusal
        // answers false and starts nothing.
        call("startTunnel", args);
        consent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(true, false), replies);
        assertNull(startedService());
    }

    @Test
    public void startTunnelWithConsentStartsAtOnceAndRefusesBadArgs() {
        // With a null prepare result, consent counts as given, so the reply comes at once.
        ShadowVpnService.setPrepareResult(null);
        // An empty map still starts the service: the intent gets the default protocol, port 0 and
        // empty params.
        assertEquals(true, call("startTunnel", new HashMap<>()));
        Intent start = startedService();
        assertEquals("wireguard", start.getStringExtra("protocol"));
        assertEquals(0, start.getIntExtra("port", -1));
        assertEquals(new HashMap<>(), start.getSerializableExtra("params"));
        // An argument that is not a map is refused with BAD_ARGS, and no intent is sent.
        assertEquals("error BAD_ARGS", call("startTunnel", "not a map"));
        assertNull(startedService());
    }

    @Test
    public void stopTunnelStopsTheService() {
        assertEquals(true, call("stopTunnel", null));
        assertEquals("com.example.zixia_vpn.STOP", startedService().getAction());
    }

    @Test
    public void pendingStartIsReadThenCleared() throws IOException {
        // Nothing is returned before the file exists; reading it does not delete it, and only
        // clearPendingStart does.
        assertNull(call("takePendingStart", null));
        ServiceUtils.writeText(new File(activity.getFilesDir(), "pending_start.json"), "{\"log\":{}}");
        assertEquals("{\"log\":{}}", call("takePendingStart", null));
        assertEquals("{\"log\":{}}", call("takePendingStart", null));
        assertEquals(true, call("clearPendingStart", null));
        assertNull(call("takePendingStart", null));
    }

    @Test
    public void openUrlOpensTheBrowserUnlessBlank() {
        assertEquals(true, call("openUrl", Map.of("url", "https://example.org/a")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Whitespace-only or absent URLs answer false and open nothing, as the null check below
        // confirms.
        assertEquals(false, call("openUrl", Map.of("url", "  ")));
        assertEquals(false, call("openUrl", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getDeviceIdIsTheAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", call("getDeviceId", null));
    }

    @Test
    public void diagnosticsReadWhatTheServiceLeft() throws IOException {
        assertNull(call("getStepLog", null));
        // 5000 characters plus the step exceed the limit, so the reply is the last 4000
        // characters; the trailing newline shows that each append adds one.
        DiagLog.append(activity.getFilesDir(), "x".repeat(5000));
        DiagLog.append(activity.getFilesDir(), "last step");
        String steps = (String) call("getStepLog", null);
        assertEquals(4000, steps.length());
        assertTrue(steps.endsWith("last step\n"));

        // Values set directly on the service class come back unchanged.
        ZixiaVpnService.lastError = "refused";
        ZixiaVpnService.lastConfig = "{\"outbounds\":[]}";
        assertEquals("refused", call("getLastError", null));
        assertEquals("{\"outbounds\":[]}", call("getLastConfig", null));

        // The core writes its log where the service's config points it.
        ServiceUtils.writeText(new File(activity.getExternalFilesDir(null), "singbox.log"), "INFO sing-box started\n");
        assertEquals("INFO sing-box started\n", call("getSingboxLog", null));

        // Only the shape is checked, two possibly negative integers joined by a colon, since the
        // counts depend on the host.
        assertTrue(((String) call("trafficStats", null)).matches("-?\\d+:-?\\d+"));
        assertEquals("not implemented", call("noSuchMethod", null));
    }

    @Test
    public void getExitInfoListsCrashesAndTheNewestCoreReport() throws IOException {
        // No exit records and no crash reports give null.
        assertNull(call("getExitInfo", null));
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        // The arguments are process name, pid, reason and status; the reply lists reason 4 and
        // leaves reason 10 out.
        shadowOf(am).addApplicationExitInfo(activity.getPackageName(), 100, 4, 1);
        shadowOf(am).addApplicationExitInfo(activity.getPackageName(), 101, 10, 0);
        File work = new File(activity.getFilesDir(), "singbox");
        work.mkdirs();
        File old = new File(work, "CrashReport-1.log");
        ServiceUtils.writeText(old, "old panic");
        // Dating the first report to 1000 ms makes CrashReport-2.log the newest, and only its text
        // appears.
        old.setLastModified(1000);
        ServiceUtils.writeText(new File(work, "CrashReport-2.log"), "panic: nil map");
        // A file not named as a crash report is skipped, even though it sits in the same folder.
        ServiceUtils.writeText(new File(work, "singbox.db"), "not a report");
        String info = (String) call("getExitInfo", null);
        assertTrue(info.startsWith("=== reason=4 "));
        assertFalse(info.contains("reason=10"));
        assertTrue(info.contains("=== CrashReport-2.log ===\n--- 文件开头（panic 与崩溃 goroutine）---\npanic: nil map"));
        assertFalse(info.contains("old panic") || info.contains("not a report"));
    }

    @Test
    public void channelRoleInvokesSendsAndAnswers() {
        LibboxPlatformHandler channel = new LibboxPlatformHandler(activity.engine, "test/channel", codec);
        // dartHandlers plays the UI side: each entry maps a channel name to a function from the
        // sent bytes to the reply bytes.
        activity.engine.dartHandlers.put("test/channel", message -> {
            ChannelCall call = codec.decodeMethodCall(message);
            // A null argument gets an error envelope, and anything else gets a success carrying
            // method plus arguments, so ping with 7 answers "ping7".
            return call.arguments == null ? codec.encodeErrorEnvelope("NO_ARGS", "none", null)
                    : codec.encodeSuccessEnvelope(call.method + call.arguments);
        });
        channel.invokeMethod("ping", 7, recorder);
        channel.invokeMethod("ping", null, recorder);
        assertEquals(List.of("ping7", "error NO_ARGS"), replies);

        // send uses plain messages rather than method calls, so the handler decodes and encodes a
        // bare value.
        activity.engine.dartHandlers.put("test/channel", message -> codec.encodeMessage("re:" + codec.decodeMessage(message)));
        channel.send("hi", replies::add);
        // With no handler registered, the invoke falls to notImplemented.
        activity.engine.dartHandlers.clear();
        channel.invokeMethod("ping", 1, recorder);
        assertEquals(List.of("ping7", "error NO_ARGS", "re:hi", "not implemented"), replies);

        // A handler that throws still produces a reply: the engine receives an error envelope
        // whose code is "error", the fifth entry recorded.
        channel.setMessageHandler((call, result) -> {
            throw new IOException("disk full");
        });
        ByteBuffer[] reply = new ByteBuffer[1];
        activity.engine.handlePlatformMessage("test/channel", codec.encodeMethodCall(new ChannelCall("write", null)),
                r -> reply[0] = (ByteBuffer) r);
        codec.decodeEnvelope(reply[0], recorder);
        assertEquals("error error", replies.get(4));
    }
}
