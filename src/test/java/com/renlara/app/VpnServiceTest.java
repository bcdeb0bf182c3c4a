/*
 * Drives ZixiaVpnService end to end under Robolectric. MainActivity turns a config map into the
 * start intent, the service controller delivers it, and settle blocks on the service's worker so
 * that assertions only run after the start or stop work has finished. The checks cover files
 * written under the app's dirs, the lastConfig and lastError statics, the TUN descriptor,
 * HevTunnel's state, wireproxy processes and notifications. tearDown sends STOP whenever a test
 * left a controller set, so no tunnel outlives its test.
 */
package com.renlara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import libbox.ConnectionOwner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.LibboxPlatformHandler;
import unnamed.ServiceCallback;
import unnamed.ServiceUtils;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private Context ctx;
    /**
     * Set by send. A test that destroys the service itself must null this, or tearDown would send
     * STOP to a dead service.
     */
    private ServiceController<ZixiaVpnService> controller;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Points the service at the native binaries on the test JVM's library path. The
        // slow-wireproxy test builds its wrapper from this same value.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            stop();
        }
    }

    /**
     * Only delivers the start command (startId 1) and returns at once. Work the service hands to
     * its worker may still be running, which start waits out with settle.
     */
    private ZixiaVpnService send(String protocol, String routeMode, HashMap<String, Object> params) {
        Map<String, Object> config = new HashMap<>();
        config.put("protocol", protocol);
        config.put("host", "203.0.113.7");
        config.put("port", 443);
        config.put("params", params);
        config.put("routeMode", routeMode);
        // setup() takes the activity through its lifecycle before buildTunnelIntent is called on
        // it.
        Intent intent = Robolectric.buildActivity(MainActivity.class).setup().get().buildTunnelIntent(config);
        controller = Robolectric.buildService(ZixiaVpnService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    // Waits for what START or STOP handed to the service's worker.
    private void settle() throws Exception {
        // Relies on the worker running tasks one after another in submission order. Only then does
        // finishing this empty task mean the earlier START or STOP work has finished too.
        controller.get().worker.submit(() -> { }).get();
    }

    private ZixiaVpnService start(String protocol, String routeMode, HashMap<String, Object> params) throws Exception {
        ZixiaVpnService service = send(protocol, routeMode, params);
        settle();
        return service;
    }

    private ZixiaVpnService start(String protocol, String routeMode) throws Exception {
        return start(protocol, routeMode, new HashMap<>());
    }

    private HashMap<String, Object> wireguardKeys() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("private_key", "cHJpdmF0ZQ==");
        params.put("server_public_key", "cHVibGlj");
        return params;
    }

    private void stop() throws Exception {
        // Delivered to the same service instance with startId 2. settle then waits for the
        // teardown the service queued.
        controller.withIntent(new Intent(ctx, ZixiaVpnService.class).setAction("com.example.zixia_vpn.STOP")).startCommand(0, 2);
        settle();
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File coreLog() {
        // The core's log sits in the external files dir, while the other files these tests read
        // are in the internal one.
        return new File(ctx.getExternalFilesDir(null), "singbox.log");
    }

    private byte[] asset(String name) throws Exception {
        // The packaged rule sets under rules/ in the assets. They are the reference bytes for the
        // copies the service writes.
        try (InputStream in = ctx.getAssets().open("rules/" + name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void startSmartVlessBringsUpVpnAndStopUndoesIt() throws Exception {
        // Grants VPN consent, so ShadowTunBuilder.establish returns a real descriptor. Tests that
        // skip this, like withoutVpnPermissionNoTunIsStarted, expect no TUN.
        ShadowVpnService.setPrepareResult(null);
        ZixiaVpnService service = start("vless-reality", "smart");

        assertNull(ZixiaVpnService.lastError);
        // A successful start removes the pending marker. On a refused config it stays, as
        // refusedConfigLeavesErrorAndPendingMarker shows.
        assertFalse(new File(ctx.getFilesDir(), "pending_start.json").exists());
        assertTrue(new File(ctx.getFilesDir(), "config-dump.json").exists());
        // The config dump goes only to internal storage.
        assertFalse(new File(ctx.getExternalFilesDir(null), "config-dump.json").exists());
        File rules = new File(ctx.getFilesDir(), "rules");
        // The rule sets must be copied from the assets byte for byte.
        assertArrayEquals(asset("geosite-cn.srs"), Files.readAllBytes(new File(rules, "geosite-cn.srs").toPath()));
        assertArrayEquals(asset("geoip-cn.srs"), Files.readAllBytes(new File(rules, "geoip-cn.srs").toPath()));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ParcelFileDescriptor tun = service.tunDescriptor;
        assertNotNull(tun);
        assertTrue(HevTunnel.TProxyIsRunning());
        assertTrue(read(new File(ctx.getFilesDir(), "steps.log")).contains("startTunStack -> true"));
        assertTrue(read(coreLog()).contains("INFO sing-box started"));

        stop();
        assertNull(service.tunDescriptor);
        // getFd throwing shows that stop closed the descriptor rather than just dropping the
        // reference.
        assertThrows(IllegalStateException.class, tun::getFd);
        assertFalse(HevTunnel.TProxyIsRunning());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Besides leaving the foreground, no notification of the app may remain posted.
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertTrue(read(coreLog()).contains("INFO sing-box closed"));
    }

    @Test
    public void eachRouteModeSetsItsRoute() throws Exception {
        start("vless-reality", "global");
        assertNull(ZixiaVpnService.lastError);
        // lastConfig holds the JSON config the service built for the core. In global mode every
        // route ends at proxy, and no direct outbound exists at all.
        JSONObject global = new JSONObject(ZixiaVpnService.lastConfig);
        assertEquals("proxy", global.getJSONObject("route").getString("final"));
        JSONArray outbounds = global.getJSONArray("outbounds");
        for (int i = 0; i < outbounds.length(); i++) {
            assertFalse(outbounds.getJSONObject(i).getString("type").equals("direct"));
        }
        stop();

        start("vless-reality", "direct");
        assertNull(ZixiaVpnService.lastError);
        assertEquals("direct", new JSONObject(ZixiaVpnService.lastConfig).getJSONObject("route").getString("final"));
        stop();

        // Smart mode must declare both rule sets, geosite-cn first and geoip-cn second, while
        // unmatched traffic still ends at proxy.
        start("vless-reality", "smart");
        assertNull(ZixiaVpnService.lastError);
        JSONObject route = new JSONObject(ZixiaVpnService.lastConfig).getJSONObject("route");
        JSONArray ruleSets = route.getJSONArray("rule_set");
        assertEquals("geosite-cn", ruleSets.getJSONObject(0).getString("tag"));
        assertEquals("geoip-cn", ruleSets.getJSONObject(1).getString("tag"));
        assertEquals("proxy", route.getString("final"));
    }

    @Test
    public void startHysteria2IsAcceptedByCore() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("password", "pw");
        start("hysteria2", "smart", params);
        assertNull(ZixiaVpnService.lastError);
        // The hysteria2 outbound is expected first in the outbounds array.
        assertEquals("hysteria2", new JSONObject(ZixiaVpnService.lastConfig).getJSONArray("outbounds").getJSONObject(0).getString("type"));
    }

    @Test
    public void startWireguardRunsWireproxyAndStopEndsIt() throws Exception {
        ZixiaVpnService service = start("wireguard", "smart", wireguardKeys());

        assertTrue(read(new File(ctx.getFilesDir(), "wireproxy.conf")).contains("[Socks5]\nBindAddress = 127.0.0.1:10809"));
        Process wireproxy = service.wireproxyProcess;
        assertTrue(wireproxy.isAlive());
        assertTrue(read(new File(ctx.getFilesDir(), "steps.log")).contains("wireproxy 就绪=true"));
        assertNull(ZixiaVpnService.lastError);

        stop();
        // After stop, the wireproxy child process must exit within 5 seconds.
        assertTrue(wireproxy.waitFor(5, TimeUnit.SECONDS));
    }

    @Test
    public void startLeavesMainThreadWhileWireproxyComesUp() throws Exception {
        File dir = new File(ctx.getCacheDir(), "slow");
        dir.mkdirs();
        File wireproxy = new File(dir, "libwireproxy.so");
        // Writes a wrapper that sleeps 2 s and then execs the real binary with the same arguments.
        // nativeLibraryDir still holds the java.library.path value here, because it is only
        // redirected two lines below.
        Files.write(wireproxy.toPath(), ("#!/bin/sh\nsleep 2\nexec " + ctx.getApplicationInfo().nativeLibraryDir
                + "/libwireproxy.so \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        wireproxy.setExecutable(true);
        ctx.getApplicationInfo().nativeLibraryDir = dir.getPath();

        // The start is not settled. If the wait for wireproxy ran on the main thread, the
        // readiness line would already be in steps.log when send returns.
        send("wireguard", "smart", wireguardKeys());
        File steps = new File(ctx.getFilesDir(), "steps.log");
        // steps.log must already exist at this point, or read would throw.
        assertFalse(read(steps).contains("wireproxy 就绪"));
        settle();
        assertTrue(read(steps).contains("wireproxy 就绪=true"));
    }

    @Test
    public void refusedConfigLeavesErrorAndPendingMarker() throws Exception {
        File rules = new File(ctx.getFilesDir(), "rules");
        rules.mkdirs();
        // A corrupt geosite-cn.srs placed before start. The core can only reject it if the service
        // leaves an existing rules file in place instead of copying the asset over it.
        Files.write(new File(rules, "geosite-cn.srs").toPath(), "corrupt".getBytes(StandardCharsets.UTF_8));

        start("vless-reality", "smart");
        assertNotNull(ZixiaVpnService.lastError);
        assertTrue(ZixiaVpnService.lastError.contains("not a binary rule set"));
        assertTrue(new File(ctx.getFilesDir(), "pending_start.json").exists());
    }

    @Test
    public void withoutVpnPermissionNoTunIsStarted() throws Exception {
        // No consent is set, so establish yields null and the tun stack reports false.
        ZixiaVpnService service = start("vless-reality", "global");
        assertNull(service.tunDescriptor);
        assertFalse(HevTunnel.TProxyIsRunning());
        assertTrue(read(new File(ctx.getFilesDir(), "steps.log")).contains("startTunStack -> false"));
    }

    @Test
    public void destroyWithoutStopEndsTunnel() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ZixiaVpnService service = start("wireguard", "smart", wireguardKeys());
        ParcelFileDescriptor tun = service.tunDescriptor;
        Process wireproxy = service.wireproxyProcess;
        assertNotNull(tun);
        // Destroys the service without a STOP. Clearing controller keeps tearDown from sending one
        // afterwards.
        controller.destroy();
        controller = null;
        // onDestroy must shut the worker down and tear the tunnel down completely: the descriptor
        // closed, wireproxy exited, TProxy stopped and the core closed.
        assertTrue(service.worker.awaitTermination(5, TimeUnit.SECONDS));
        assertThrows(IllegalStateException.class, tun::getFd);
        assertTrue(wireproxy.waitFor(5, TimeUnit.SECONDS));
        assertFalse(HevTunnel.TProxyIsRunning());
        assertTrue(read(coreLog()).contains("INFO sing-box closed"));
    }

    @Test
    public void coreOpensTunThroughPlatform() throws Exception {
        // Created but never started, so the only TUN can come from the core calling back into the
        // platform while startCommandServer runs.
        controller = Robolectric.buildService(ZixiaVpnService.class).create();
        ZixiaVpnService service = controller.get();
        // A tun inbound whose include_package lists a package that isn't installed before the
        // app's own package.
        String config = "{\"inbounds\":[{\"type\":\"tun\",\"tag\":\"tun-in\",\"address\":[\"172.19.0.1/30\"],"
                + "\"include_package\":[\"no.such.app\",\"" + ctx.getPackageName() + "\"]}]}";

        ShadowVpnService.setPrepareResult(null);
        // Runs synchronously. With consent granted, the core's openTun call must leave a
        // descriptor on the service.
        ServiceUtils.startCommandServer(config, service, new ServiceCallback(0, service), new ServiceCallback(1, service), ctx.getFilesDir());
        assertNotNull(service.tunDescriptor);
        // The own package, after the unknown one, is allowed; disallowing it then fails.
        assertTrue(ShadowLog.getLogsForTag("LibboxPlatform").stream()
                .anyMatch(log -> log.msg.startsWith("openTun") && log.msg.contains("disallowErr")));

        service.tunDescriptor.close();
        service.tunDescriptor = null;
        // Clears the old descriptor and withdraws consent, so the next establish returns null.
        ShadowVpnService.setPrepareResult(new Intent());
        Exception refused = assertThrows(Exception.class, () -> ServiceUtils.startCommandServer(
                config, service, new ServiceCallback(0, service), new ServiceCallback(1, service), ctx.getFilesDir()));
        // With no descriptor, the core is left with fd 0 and refuses to start. The service field
        // stays null.
        assertTrue(refused.getMessage().contains("invalid fd 0"));
        assertNull(service.tunDescriptor);
    }

    @Test
    public void platformReportsDefaultInterfaceAndNeutralOwner() throws Exception {
        // Built without assigning controller, so tearDown leaves this service alone.
        ZixiaVpnService service = Robolectric.buildService(ZixiaVpnService.class).create().get();
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        // Uses loopback because it exists on the host JVM, so NetworkInterface.getByName can
        // supply the index the monitor must report.
        link.setInterfaceName("lo");
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        ServiceCallback callback = new ServiceCallback(0, service);
        LibboxPlatformHandler platform = new LibboxPlatformHandler(service, callback, callback);

        List<Object> reported = new ArrayList<>();
        // The monitor must call the listener right away with the current default interface. Only
        // its first three arguments are recorded and checked.
        platform.startDefaultInterfaceMonitor((name, index, third, fourth) -> {
            reported.add(name);
            reported.add(index);
            reported.add(third);
        });
        assertEquals(List.of("lo", NetworkInterface.getByName("lo").getIndex(), true), reported);

        // The platform reports the same neutral owner for any connection: user 0, with an empty
        // name and an empty path.
        ConnectionOwner owner = platform.findConnectionOwner(6, "10.0.0.2", 40000, "1.1.1.1", 443);
        assertEquals(0, owner.getUserId());
        assertEquals("", owner.getUserName());
        assertEquals("", owner.getProcessPath());
    }
}
