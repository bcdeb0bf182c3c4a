/*
 * Loads the native tunnel library once, when the class is first used, and declares the native
 * calls that start, stop and query the tunnel.
 */
package com.renlara.app;

/**
 * hev-socks5-tunnel (tun2socks) 的 JNI 入口：把 TUN 流量转给配置里的本地 SOCKS5。
 */
public final class HevTunnel {
    static {
        System.loadLibrary("hev-socks5-tunnel");
    }

    public static native boolean TProxyStartService(String confPath, int fd);

    public static native void TProxyStopService();

    public static native boolean TProxyIsRunning();
}
