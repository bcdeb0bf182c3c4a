/*
 * main puts the calls file's path in a system property and runs the single test through JUnitCore,
 * exiting with 1 after printing the first failure's trace. run builds the activity once and sends
 * each line to the engine as an encoded method call with a printing reply. It then calls
 * playAndroid before it reads the next line. service and startId persist across lines, so a later
 * intent reaches the service instance that an earlier one created.
 */
package com.renlara.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.LibboxPlatformHandler;
import unnamed.ReplyWrapper;
import unnamed.StandardCodec;

/**
 * The start: MainActivity under Robolectric, sent the channel calls of a file (one a line: the
 * method name, then optional JSON arguments) as the Flutter UI sends them, each reply printed.
 * Between calls it plays Android: VPN consent granted, the service intents the activity sent run
 * through ZixiaVpnService, each waited for, the native library folder holding the wireproxy
 * stand-in.
 * Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String CHANNEL = "com.example.zixia_vpn/vpn";

    public static void main(String[] args) {
        // JUnitCore takes only classes, so the path reaches run() through this property.
        System.setProperty("calls", args[0]);
        for (Failure failure : JUnitCore.runClasses(AppHost.class).getFailures()) {
            System.out.println(failure.getTrace());
            System.exit(1);
        }
        // Android ends the app's processes with it: wireproxy included.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        System.exit(0);
    }

    /**
     * Non-null while a service instance is running; the first intent builds it, and it is cleared
     * when the service stops itself.
     */
    ServiceController<ZixiaVpnService> service;
    int startId;

    @Test
    public void run() throws Exception {
        // Points the native library folder at the JVM's library path, so lookups in that folder
        // find the host's files.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LibboxPlatformHandler ui = new LibboxPlatformHandler(activity.engine, CHANNEL, StandardCodec.INSTANCE);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The first space splits the line: startTunnel {"port":443} sends startTunnel with a
            // map holding port 443, and a line with no space sends null arguments.
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            // nextValue reads one JSON value, and toJava turns it into the maps and lists that the
            // standard codec can encode.
            Object arguments = space < 0 ? null : toJava(new JSONTokener(line.substring(space + 1)).nextValue());
            activity.engine.handlePlatformMessage(CHANNEL, StandardCodec.INSTANCE.encodeMethodCall(new ChannelCall(method, arguments)),
                    new ReplyWrapper(1, ui, printer(method)));
            playAndroid(activity);
        }
    }

    void playAndroid(MainActivity activity) throws Exception {
        // Runs work posted to the main looper, so a consent request or service intent made by the
        // call exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent != null) {
            // A null prepare result makes later VpnService.prepare calls report consent as
            // granted.
            ShadowVpnService.setPrepareResult(null);
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) {
                // Built once and then reused, so every intent reaches the running instance rather
                // than a new one.
                service = Robolectric.buildService(ZixiaVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Blocks until an empty task submitted to the service's worker has run, before the
            // stop state is checked.
            service.get().worker.submit(() -> { }).get();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    static ChannelResult printer(String method) {
        return new ChannelResult() {
            @Override
            public void success(Object result) {
                System.out.println(method + " -> " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(method + " -> error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println(method + " -> not implemented");
            }
        };
    }

    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null, and strings, numbers and booleans pass through, so
        // {"a":[1,null]} becomes a map from a to [1, null].
        return json == JSONObject.NULL ? null : json;
    }
}
