/*
 * Builds the Flutter host view on a new engine and registers a handler for the VPN method channel.
 * It then turns a held start request into a service START intent once the system VPN consent
 * screen returns. onActivityResult reads pendingTunnelConfig and pendingResult, which must both be
 * set before that screen comes back, and clears both after answering.
 */
package com.renlara.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterJNI;

import unnamed.ChannelResult;
import unnamed.FlutterHostView;
import unnamed.LibboxPlatformHandler;
import unnamed.StandardCodec;
import unnamed.VpnChannelHandler;

/**
 * 应用入口：在引擎上显示 Flutter 视图，并应答界面在 "com.example.zixia_vpn/vpn" 通道上的调用。
 */
public final class MainActivity extends Activity {
    public FlutterJNI engine;
    public LibboxPlatformHandler accessibilityChannel;
    // 等待 VPN 授权期间保留的启动请求，以及等待应答的调用。
    public Map pendingTunnelConfig;
    public ChannelResult pendingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterJNI();
        FlutterHostView view = new FlutterHostView(this, engine);
        setContentView(view);
        // Focus lets key events reach the view's dispatchKeyEvent, which passes them to its key
        // role first.
        view.requestFocus();
        accessibilityChannel = new LibboxPlatformHandler(engine, engine);
        // The VPN channel uses StandardCodec, so call arguments arrive as HashMap, ArrayList and
        // boxed values; the handler is given this activity.
        new LibboxPlatformHandler(engine, "com.example.zixia_vpn/vpn", StandardCodec.INSTANCE)
                .setMessageHandler(new VpnChannelHandler(this));
    }

    /**
     * The service's START intent with the extras onStartCommand reads.
     */
    public Intent buildTunnelIntent(Map config) {
        // Every value is cast without checks: port must be a Number (an Integer or a Long from the
        // codec both work, e.g. 1080 gives 1080), params a HashMap, and the rest Strings or null;
        // a missing port throws NullPointerException.
        return new Intent(this, ZixiaVpnService.class).setAction("com.example.zixia_vpn.START")
                .putExtra("protocol", (String) config.get("protocol"))
                .putExtra("host", (String) config.get("host"))
                .putExtra("port", ((Number) config.get("port")).intValue())
                .putExtra("params", (HashMap) config.get("params"))
                .putExtra("routeMode", (String) config.get("routeMode"));
    }

    /**
     * The VPN consent activity returned: granted starts the held request and answers true,
     * refused answers false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an answer to request code 23063 with a call still waiting is handled; any other
        // result, or a repeat after pendingResult was cleared, is ignored.
        if (requestCode != 23063 || pendingResult == null) {
            return;
        }
        boolean granted = resultCode == RESULT_OK;
        if (granted) {
            startService(buildTunnelIntent(pendingTunnelConfig));
        }
        // The call is answered only after the START intent has been handed to startService.
        pendingResult.success(granted);
        // Clearing both fields turns a repeated result into a no-op and drops the held config.
        pendingResult = null;
        pendingTunnelConfig = null;
    }
}
