package com.renlara.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import libbox.CommandServer;
import libbox.Libbox;
import libbox.SetupOptions;

import unnamed.DiagLog;
import unnamed.NotificationHelper;
import unnamed.ProcessBuilders;
import unnamed.ServiceCallback;
import unnamed.ServiceUtils;
import unnamed.TaskRunnable;

/**
 * 紫霞VPN 的 VpnService：生成 sing-box 配置，建立 TUN 并通过 tun2socks 接入本地 SOCKS 入站；
 * wireguard 协议经 wireproxy 提供的本地 SOCKS5 出站。
 */
public final class ZixiaVpnService extends VpnService {
    // 最近一次 sing-box 启动失败信息，启动成功或停止时清空。
    public static volatile String lastError = null;
    // 最近一次生成的内核配置。
    public static volatile String lastConfig = null;

    /**
     * Set by a START whose core startup returns, and set to null when that startup throws or when
     * STOP runs; the next START closes any instance still held here.
     */
    public CommandServer commandServer;
    /**
     * The TUN fd owned by the service. Each START closes the previous one before storing the new
     * one, and STOP and onDestroy close it.
     */
    public ParcelFileDescriptor tunDescriptor;
    /**
     * The wireproxy child process, started only for the wireguard protocol. It is destroyed before
     * the next START, by STOP and on destroy.
     */
    public Process wireproxyProcess;
    // Runs START, STOP and the destroy cleanup in order, off the main thread: waiting for
    // wireproxy can take about 21 s.
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Also used by the static copyRuleSet through its service argument.
     */
    public final String logTag = "ZixiaVpn";

    /**
     * Spliced verbatim as the domain_suffix list of a smart-mode route rule. That rule is placed
     * before the geosite/geoip direct rule, so these suffixes go to the proxy even when a CN rule
     * set would also match.
     */
    public final String proxyDomainSuffixesJson =
        "[\"youtube.com\",\"googlevideo.com\",\"ytimg.com\",\"ggpht.com\",\"youtube-nocookie.com\",\"google.com\",\"gstatic.com\",\"googleapis.com\",\"gvt1.com\",\"tiktok.com\",\"tiktokcdn.com\",\"tiktokv.com\",\"ttwstatic.com\",\"muscdn.com\",\"byteoversea.com\",\"ibytedtos.com\"]";

    // 把单个 .srs 从 APK assets/rules 复制到目标目录，返回绝对路径。
    // 只有当目标不存在或长度为 0 时才复制。
    public static final String copyRuleSet(File rulesDir, ZixiaVpnService service, String fileName) {
        File dest = new File(rulesDir, fileName);
        // A non-empty file already in rulesDir is reused, so a changed asset in the APK does not
        // replace it. An empty file left by a failed earlier copy is copied again.
        if (!dest.exists() || dest.length() == 0) {
            // Asset names are relative to the assets root, so "geoip-cn.srs" is read from
            // rules/geoip-cn.srs.
            try (InputStream in = service.getAssets().open("rules/" + fileName);
                 FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
            } catch (Throwable ex) {
                // The failure is only logged and the path is still returned, so the config names
                // this path whether or not the copy succeeded.
                Log.w(service.logTag, "复制规则集失败 " + fileName + ": " + ex.getMessage());
            }
        }
        return dest.getAbsolutePath();
    }

    // 转义 JSON 字符串值中的引号、反斜杠和控制字符。
    private static String jsonEscape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 0x20) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    // 读取当前活动网络的网卡名（结果未使用），失败时只记日志。
    public final void logActiveNetworkInterface() {
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            // Each lookup that yields null returns early, so on a device without an active network
            // nothing is read.
            if (cm == null) return;
            Network network = cm.getActiveNetwork();
            if (network == null) return;
            LinkProperties props = cm.getLinkProperties(network);
            if (props == null) return;
            // getInterfaceName is only called on Android Q and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) props.getInterfaceName();
        } catch (Throwable ex) {
            Log.w(logTag, "取活动网卡失败: " + ex.getMessage());
        }
    }

    // 读取活动网络的第一个 IPv4 地址，找不到时返回 null。
    public final String getLocalIpv4Address() {
        try {
            ConnectivityManager cm = getSystemService(ConnectivityManager.class);
            if (cm == null) return null;
            Network active = cm.getActiveNetwork();
            if (active == null) return null;
            LinkProperties props = cm.getLinkProperties(active);
            if (props == null) return null;
            for (LinkAddress link : props.getLinkAddresses()) {
                InetAddress inet = link.getAddress();
                if (inet instanceof Inet4Address) return inet.getHostAddress();
            }
        } catch (Throwable ex) {
            Log.w(logTag, "取本地 IPv4 失败: " + ex.getMessage());
        }
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Every intent read is guarded for a null intent, and a missing port is logged as -1.
        DiagLog.append(getFilesDir(), "onStartCommand 入口 action=" + (intent != null ? intent.getAction() : "null") + " protocol=" + (intent != null ? intent.getStringExtra("protocol") : "null") + " host=" + (intent != null ? intent.getStringExtra("host") : "null") + " port=" + (intent != null ? intent.getIntExtra("port", -1) : -1));
        // A sticky restart can redeliver a null intent. That case has no action and falls through
        // to return START_STICKY without starting anything.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
        switch (action) {
            case "com.example.zixia_vpn.START": {
                // Queued on the single worker so the slow steps run off the main thread.
                // onStartCommand returns before any of them finish, and the lambda reads the
                // captured intent later.
                worker.execute(() -> {
                String protocol = intent.getStringExtra("protocol");
                if (protocol == null) protocol = "vless-reality";
                String routeMode = intent.getStringExtra("routeMode");
                if (routeMode == null) routeMode = "smart";
                String host = intent.getStringExtra("host");
                if (host == null) host = "";
                // A missing port becomes 0 and is written into the outbound or the wireproxy
                // endpoint as is.
                int port = intent.getIntExtra("port", 0);
                Serializable paramsExtra = intent.getSerializableExtra("params");
                @SuppressWarnings("unchecked")
                HashMap<String, Object> params = paramsExtra instanceof HashMap ? (HashMap<String, Object>) paramsExtra : null;
                if (params == null) params = new HashMap<>();
                // Cleared up front so a failure from an earlier START is not reported for this
                // one.
                lastError = null;

                DiagLog.append(getFilesDir(), "== start protocol=" + protocol);
                // A failing libbox setup is only logged and START goes on; any resulting problem
                // surfaces later at core startup.
                try {
                    SetupOptions so = new SetupOptions();
                    String base = getFilesDir().getAbsolutePath();
                    File working = new File(base, "singbox");
                    working.mkdirs();
                    String workingDir = working.getAbsolutePath();
                    String tempDir = getCacheDir().getAbsolutePath();
                    so.setBasePath(base);
                    so.setWorkingPath(workingDir);
                    so.setTempPath(tempDir);
                    so.setFixAndroidStack(false);
                    so.setAppVersion("1.0.20261110.1");
                    so.setAppMarketingVersion("1.0.20261110.1");
                    so.setDebug(false);
                    so.setLogMaxLines(3000L);
                    Libbox.setup(so);
                    Log.i(logTag, "libbox setup ok: base=" + base + " work=" + workingDir);
                } catch (Throwable e) {
                    String sm = e.getMessage();
                    Log.e(logTag, "libbox setup 失败: " + (sm == null ? e.toString() : sm), e);
                }

                NotificationManager nm = getSystemService(NotificationManager.class);
                // Notification channels exist only from Android O, where a notification needs one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationHelper.prepareChannel();
                    nm.createNotificationChannel(NotificationHelper.createChannel());
                }
                // FLAG_IMMUTABLE is passed because newer Android versions require a mutability
                // flag on PendingIntents.
                PendingIntent pi = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
                Notification notice = NotificationHelper.builder(this)
                    .setContentTitle("紫霞VPN 已连接")
                    .setContentText("协议：" + protocol)
                    .setSmallIcon(android.R.drawable.ic_lock_lock)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .build();
                // Puts the service in the foreground with notification id 1001 before the long
                // wireproxy and core steps run.
                startForeground(1001, notice);

                String tunAddress = params.get("address") instanceof String ? (String) params.get("address") : "10.66.0.2/32";
                // Falls back to internal storage when external storage is unavailable, so the log
                // path is never built from null.
                File fileDir = getExternalFilesDir(null);
                if (fileDir == null) fileDir = getFilesDir();
                fileDir.mkdirs();
                String logFile = new File(fileDir, "singbox.log").getAbsolutePath();
                // The DNS detour names the proxy outbound, which every protocol tags "proxy".
                String dnsDetourTag = "proxy";

                logActiveNetworkInterface();
                logActiveNetworkInterface();

                // An address that cannot be read becomes "", which turns the bind fragment below
                // into nothing.
                String inet4Hint = getLocalIpv4Address();
                if (inet4Hint == null) inet4Hint = "";
                String inet4Bind = inet4Hint.length() == 0 ? "" :
                    "\"inet4_bind_address\":\"" + inet4Hint + "\",";

                // 配置公共部分：日志、关闭 cache_file、经出站的 TCP DNS、本地 10808 SOCKS 入站。
                String header = "{\"log\":{\"level\":\"debug\",\"output\":\""
                    + logFile + "\"},\"experimental\":{\"cache_file\":{\"enabled\":false}},"
                    + "\"dns\":{\"servers\":["
                    + "{\"type\":\"tcp\",\"tag\":\"remote\",\"server\":\"8.8.8.8\",\"detour\":\""
                    + dnsDetourTag + "\"}"
                    + "],\"final\":\"remote\"},"
                    + "\"inbounds\":[{\"type\":\"socks\",\"tag\":\"socks-in\",\"listen\":\"127.0.0.1\",\"listen_port\":10808}],";

                String config;
                // Three branches: vless-reality, hysteria2, and every other value (including
                // wireguard) which uses the local SOCKS5 outbound on 10809.
                if ("vless-reality".equals(protocol)) {
                    String uuid = params.get("uuid") instanceof String ? (String) params.get("uuid") : "";
                    String flow = params.get("flow") instanceof String ? (String) params.get("flow") : "xtls-rprx-vision";
                    // The TLS server name falls back to the server host when no sni param is
                    // given.
                    String sni = params.get("sni") instanceof String ? (String) params.get("sni") : host;
                    String pbk = params.get("public_key") instanceof String ? (String) params.get("public_key") : "";
                    String sid = params.get("short_id") instanceof String ? (String) params.get("short_id") : "";
                    // Every string value goes through jsonEscape, so a quote in a param cannot
                    // break the JSON. The port is written unquoted as a number.
                    String proxyOut = "{\"type\":\"vless\",\"tag\":\"proxy\",\"server\":\"" + jsonEscape(host)
                        + "\",\"server_port\":" + port + ",\"uuid\":\"" + jsonEscape(uuid)
                        + "\",\"flow\":\"" + jsonEscape(flow) + "\",\"tls\":{\"enabled\":true,\"server_name\":\""
                        + jsonEscape(sni) + "\",\"utls\":{\"enabled\":true,\"fingerprint\":\"safari\"},\"reality\":{\"enabled\":true,\"public_key\":\""
                        + jsonEscape(pbk) + "\",\"short_id\":\"" + jsonEscape(sid) + "\"}}}";
                    // Global mode omits the direct outbound because none of its rules or its final
                    // target refer to it. Direct and smart modes both need it.
                    String directOut = routeMode.equals("global") ? "" : ",{\"type\":\"direct\",\"tag\":\"direct\"}";
                    // 路由规则：global=全部走代理；direct=全部直连；
                    // 其他（smart）=本地 geosite/geoip 中国规则直连，指定域名和其余流量走代理。
                    String routeSection;
                    // Sniff comes first so that later domain rules can match the sniffed name. DNS
                    // traffic is hijacked into the dns section, and all IPv6 traffic is rejected.
                    String commonRules = "{\"action\":\"sniff\"},{\"protocol\":\"dns\",\"action\":\"hijack-dns\"},"
                        + "{\"ip_version\":6,\"action\":\"reject\"}";
                    // Only the exact strings "global" and "direct" are recognized. Any other
                    // value, including the default "smart", takes the rule-set branch.
                    if (routeMode.equals("global")) {
                        routeSection = "\"route\":{\"rules\":[" + commonRules + "],\"final\":\"proxy\"}";
                    } else if (routeMode.equals("direct")) {
                        routeSection = "\"route\":{\"rules\":[" + commonRules + "],\"final\":\"direct\"}";
                    } else {
                        File rulesDir = new File(getFilesDir(), "rules");
                        rulesDir.mkdirs();
                        // Both rule sets are copied before the config is built, because sing-box
                        // reads them from these absolute paths.
                        String geositePath = copyRuleSet(rulesDir, this, "geosite-cn.srs");
                        String geoipPath = copyRuleSet(rulesDir, this, "geoip-cn.srs");
                        routeSection = "\"route\":{\"rule_set\":["
                        + "{\"type\":\"local\",\"tag\":\"geosite-cn\",\"format\":\"binary\",\"path\":\"" + geositePath + "\"},"
                        + "{\"type\":\"local\",\"tag\":\"geoip-cn\",\"format\":\"binary\",\"path\":\"" + geoipPath + "\"}],"
                        + "\"rules\":[" + commonRules
                        + ",{\"domain_suffix\":" + proxyDomainSuffixesJson + ",\"outbound\":\"proxy\"},"
                        + "{\"rule_set\":[\"geosite-cn\",\"geoip-cn\"],\"outbound\":\"direct\"}"
                        + "],\"final\":\"proxy\"}";
                    }
                    // The outbounds array is "[proxy]" in global mode and "[proxy,direct]"
                    // otherwise; the header already ends with a comma after the inbounds.
                    config = header + "\"outbounds\":[" + proxyOut + directOut + "]," + routeSection + "}";
                } else if ("hysteria2".equals(protocol)) {
                    // Hysteria2 gets no direct outbound and no route rules, so every connection
                    // goes to the proxy.
                    String password = params.get("password") instanceof String ? (String) params.get("password") : "";
                    String sni = params.get("sni") instanceof String ? (String) params.get("sni") : null;
                    // inet4Bind is either empty or a complete key with a trailing comma, so the
                    // JSON stays valid in both cases.
                    String proxyOut = "{\"type\":\"hysteria2\",\"tag\":\"proxy\"," + inet4Bind + "\"server\":\"" + jsonEscape(host)
                        + "\",\"server_port\":" + port + ",\"password\":\"" + jsonEscape(password)
                        + "\",\"tls\":{\"enabled\":true,\"server_name\":\"" + jsonEscape(sni != null ? sni : host)
                        + "\",\"alpn\":[\"h3\"]}}";
                    String routeSection = "\"route\":{\"final\":\"proxy\"}";
                    config = header + "\"outbounds\":[" + proxyOut + "]," + routeSection + "}";
                } else {
                    // 其他协议（wireguard）：出站连接本地 wireproxy 的 SOCKS5
                    String socksCfg = "\"outbounds\":[{\"type\":\"socks\",\"tag\":\"proxy\",\"server\":\"127.0.0.1\",\"server_port\":10809,\"version\":\"5\"}],"
                        + "\"route\":{\"rules\":[{\"protocol\":\"dns\",\"action\":\"hijack-dns\"}],\"final\":\"proxy\"}}";
                    // socksCfg supplies the closing brace of the whole config object.
                    config = header + socksCfg;
                }

                // Set before startup so the generated config can be read even when the core later
                // fails to start.
                lastConfig = config;
                // 把配置写一份到内部文件目录（含密码和密钥，不放外部存储）。
                try {
                    // A failed write is ignored and does not stop the START.
                    ServiceUtils.writeText(new File(getFilesDir(), "config-dump.json"), config);
                } catch (Throwable ignore) {
                }
                DiagLog.append(getFilesDir(), "config built protocol=" + protocol + " len=" + config.length() + " addr=" + tunAddress);
                // Closes any command server and wireproxy left by an earlier START so two instances
                // do not run at once.
                try { if (commandServer != null) { commandServer.closeService(); } } catch (Exception ignore) {}
                // waitFor blocks until the old wireproxy has exited, so it no longer holds port
                // 10809 when a new one starts.
                try { if (wireproxyProcess != null) { wireproxyProcess.destroy(); wireproxyProcess.waitFor(); } } catch (Throwable ignore) {}
                // 启动前写入 pending_start 标记，内核启动成功后删除。
                try { File pendingFile = new File(getFilesDir(), "pending_start.json"); ServiceUtils.writeText(pendingFile, config); } catch (Throwable e) { Log.w(logTag, "写待定标记失败: " + e.getMessage()); }

                boolean wgReady = false;
                if ("wireguard".equals(protocol)) {
                    // 先启动 wireproxy（用户态 WireGuard），它在 127.0.0.1:10809 提供 SOCKS5，
                    // sing-box 的出站连接这个 SOCKS5。
                    try {
                        // The executable is looked up in the app's native library directory under
                        // a .so name.
                        String wireBin = getApplicationInfo().nativeLibraryDir + "/libwireproxy.so";
                        if (!new File(wireBin).exists()) {
                            DiagLog.append(getFilesDir(), "wireproxy 二进制缺失: " + wireBin);
                        } else {
                            // Uses the same address param and default as the TUN address logged
                            // above.
                            String wgAddr = params.get("address") instanceof String ? (String) params.get("address") : "10.66.0.2/32";
                            String wgPriv = params.get("private_key") instanceof String ? (String) params.get("private_key") : null;
                            String wgPub = params.get("server_public_key") instanceof String ? (String) params.get("server_public_key") : null;
                            // Any Number is accepted, so an Integer or a Long of 1280 both give
                            // MTU 1280; without the param the MTU is 1420.
                            int wgMtu = params.get("mtu") instanceof Number ? ((Number) params.get("mtu")).intValue() : 1420;
                            String wgDns = params.get("dns") instanceof String ? (String) params.get("dns") : "1.1.1.1";
                            // Both keys are required. If either is missing, no config is written,
                            // wireproxy never starts and wgReady stays false.
                            if (wgPriv != null && wgPub != null) {
                                File wcfg = new File(getFilesDir(), "wireproxy.conf");
                                String bindAddr = "127.0.0.1:10809";
                                String endpoint = host + ":" + port;
                                String wcfgContent =
                                    "[Interface]\nAddress = " + wgAddr + "\nPrivateKey = " + wgPriv
                                    + "\nDNS = " + wgDns + "\nMTU = " + wgMtu + "\n\n"
                                    + "[Peer]\nPublicKey = " + wgPub
                                    + "\nEndpoint = " + endpoint
                                    + "\nAllowedIPs = 0.0.0.0/0, ::/0\nPersistentKeepalive = 25\n\n"
                                    + "[Socks5]\nBindAddress = " + bindAddr + "\n";
                                ServiceUtils.writeText(wcfg, wcfgContent);
                                // wireproxy runs with the internal files dir as its working
                                // directory. Its stderr is merged into stdout, which is written to
                                // wireproxy-out.log.
                                ProcessBuilder pb = new ProcessBuilder(wireBin, "-c", wcfg.getAbsolutePath());
                                pb.redirectErrorStream(true);
                                pb.directory(getFilesDir());
                                File outDir = getExternalFilesDir(null);
                                if (outDir == null) outDir = getFilesDir();
                                ProcessBuilders.redirectOutput(pb, ProcessBuilder.Redirect.to(new File(outDir, "wireproxy-out.log")));
                                pb.redirectErrorStream(true);
                                wireproxyProcess = pb.start();
                                // 最多等约 21 秒，直到 wireproxy 的 SOCKS5 端口可连接。
                                // Polls at most 140 times with a 150 ms sleep before each try, so
                                // readiness takes at least 150 ms and the wait is capped near 140
                                // × 150 ms = 21 s. A refused connect just moves on to the next
                                // pass.
                                for (int attempt = 0; attempt < 140; attempt++) {
                                    Thread.sleep(150);
                                    try {
                                        // Only checks that something accepts the connection and
                                        // closes it right away. An interrupt during the sleep goes
                                        // to the outer catch and ends the wait with wgReady false.
                                        new Socket("127.0.0.1", 10809).close();
                                        wgReady = true;
                                        break;
                                    } catch (Throwable ignore) {
                                    }
                                }
                                DiagLog.append(getFilesDir(), "wireproxy 就绪=" + wgReady);
                                Log.i(logTag, "wireproxy 就绪=" + wgReady);
                            }
                        }
                    } catch (Throwable e) {
                        Log.e(logTag, "startWireproxy 失败: " + e.getMessage(), e);
                        DiagLog.append(getFilesDir(), "startWireproxy 失败: " + e.getMessage());
                    }

                    DiagLog.append(getFilesDir(), "startWireproxy -> " + wgReady);
                    // A wireproxy that is not ready does not abort START; the TUN and the core are
                    // still started.
                    if (!wgReady) {
                        DiagLog.append(getFilesDir(), "wireproxy 未就绪，继续尝试（sing-box 会重试）");
                    }
                }

                // 建立 TUN，再由 tun2socks 把 TUN 流量转到本地 10808 SOCKS 入站。
                boolean tunOk = false;
                try {
                    // VpnService.Builder, whose establish creates the TUN interface.
                    Builder tb = new Builder();
                    // Gives the TUN a /30 IPv4 and a /64 IPv6 address. Together with the default
                    // routes for both families, this sends all device traffic into the TUN.
                    tb.addAddress("172.19.0.1", 30);
                    tb.addAddress("fdfe:dcba:9876::1", 64);
                    tb.addRoute("0.0.0.0", 0);
                    tb.addRoute("::", 0);
                    // These resolvers are reached through the TUN like any other traffic.
                    tb.addDnsServer("1.1.1.1");
                    tb.addDnsServer("8.8.8.8");
                    // Matches the mtu in the tun2socks YAML written below.
                    tb.setMtu(1500);
                    tb.setSession("紫霞VPN");
                    // 排除本 App 自身流量，失败只记日志。
                    try { tb.addDisallowedApplication(getPackageName()); }
                    catch (Throwable e) { Log.w(logTag, "disallow self 失败: " + e.getMessage()); }
                    // establish returns null when the app is not prepared as the VPN or its
                    // permission was revoked; that case only logs, and tunOk stays false.
                    ParcelFileDescriptor descriptor = tb.establish();
                    if (descriptor == null) {
                        Log.e(logTag, "establish 返回 null");
                    } else {
                        // An earlier START's tun2socks and TUN fd are replaced, not left running.
                        try { if (HevTunnel.TProxyIsRunning()) HevTunnel.TProxyStopService(); } catch (Throwable ignore) {}
                        try { if (tunDescriptor != null) tunDescriptor.close(); } catch (Exception ignore) {}
                        // Stored before tun2socks starts so that STOP or onDestroy can close it
                        // even if the start fails.
                        tunDescriptor = descriptor;
                        int socksPort = 10808;
                        // socks5 port 10808 must match the sing-box SOCKS inbound in the header,
                        // so TUN traffic reaches the core. "udp: udp" also carries UDP over the
                        // SOCKS link.
                        String conf = "tunnel:\n  mtu: 1500\n"
                            + "socks5:\n  port: " + socksPort
                            + "\n  address: 127.0.0.1\n  udp: udp\nmisc:\n  log-level: warn\n  task-stack-size: 20480\n";
                        File hevConf = new File(getFilesDir(), "hev.yaml");
                        ServiceUtils.writeText(hevConf, conf);
                        // JNI 接 (config 文件路径, TUN fd)。
                        tunOk = HevTunnel.TProxyStartService(hevConf.getAbsolutePath(), descriptor.getFd());
                        DiagLog.append(getFilesDir(), "tun2socks 启动=" + tunOk + " fd=" + descriptor.getFd() + " socks=" + socksPort);
                        Log.i(logTag, "tun2socks 启动=" + tunOk);
                    }
                } catch (Throwable e) {
                    Log.e(logTag, "startTunStack 失败: " + e.getMessage(), e);
                    DiagLog.append(getFilesDir(), "startTunStack 失败: " + e.getMessage());
                }
                DiagLog.append(getFilesDir(), "startTunStack -> " + tunOk);

                DiagLog.append(getFilesDir(), "calling startSingbox (socks 入站)");
                try {
                    // Started on its own thread, and a failure to start it is ignored.
                    TaskRunnable task = new TaskRunnable(3, this);
                    new Thread(task).start();
                } catch (Throwable ignore) {}
                // 用 libbox 的 CommandServer 启动 sing-box；成功后删除 pending_start 标记。
                try {
                    ServiceCallback plat = new ServiceCallback(0, this);
                    ServiceCallback plat2 = new ServiceCallback(1, this);
                    File workDir = getFilesDir();
                    // Any throw here skips the code below, so the pending_start marker and the
                    // previous lastError handling depend on this call returning.
                    commandServer = ServiceUtils.startCommandServer(config, this, plat, plat2, workDir);
                    // The marker is deleted only after a successful start, so a leftover
                    // pending_start.json shows that a start did not complete.
                    try { File pendingFile = new File(getFilesDir(), "pending_start.json"); pendingFile.delete(); } catch (Throwable ignore) {}
                    lastError = null;
                    Log.i(logTag, "sing-box 内核已启动");
                } catch (Throwable e) {
                    String msg = e.getMessage();
                    // A throwable with no message falls back to its toString, so lastError is
                    // never null after a failure.
                    if (msg == null) msg = e.toString();
                    Log.e(logTag, "sing-box 启动失败: " + msg, e);
                    lastError = msg;
                    DiagLog.append(getFilesDir(), "startSingbox threw: " + msg);
                    commandServer = null;
                }
                });
                // Returns at once, while the queued START work is still running on the worker.
                return START_STICKY;
            }

            case "com.example.zixia_vpn.STOP": {
                // Queued behind any START still pending on the same single thread, so it tears
                // down whatever that START created.
                worker.execute(() -> {
                lastError = null;
                // 停止 wireproxy、tun2socks、sing-box、TUN 和前台通知。
                try { if (wireproxyProcess != null) { wireproxyProcess.destroy(); } } catch (Throwable ignore) {}
                wireproxyProcess = null;
                try { if (HevTunnel.TProxyIsRunning()) HevTunnel.TProxyStopService(); } catch (Throwable ignore) {}
                try { if (commandServer != null) { commandServer.closeService(); } } catch (Exception ignore) {}
                commandServer = null;
                try { if (tunDescriptor != null) { tunDescriptor.close(); } } catch (Exception ignore) {}
                tunDescriptor = null;
                // STOP_FOREGROUND_REMOVE also removes the connected notification.
                stopForeground(STOP_FOREGROUND_REMOVE);
                // stopSelf leads to onDestroy. Its cleanup task then finds the fields already null
                // here and finds tun2socks not running.
                stopSelf();
                });
                break;
            }
        }
        }
        // Actions other than START and STOP are ignored.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Stops wireproxy, tun2socks and the core and closes the TUN fd when the service is
        // destroyed without a STOP.
        worker.execute(() -> {
        // Unlike STOP, these steps leave the fields set.
        try { if (wireproxyProcess != null) { wireproxyProcess.destroy(); } } catch (Throwable ignore) {}
        try { if (HevTunnel.TProxyIsRunning()) HevTunnel.TProxyStopService(); } catch (Throwable ignore) {}
        try { if (commandServer != null) { commandServer.closeService(); } } catch (Exception ignore) {}
        try { if (tunDescriptor != null) tunDescriptor.close(); } catch (Exception ignore) {}
        });
        // shutdown still runs the tasks already queued, including this cleanup, but rejects any
        // later execute on this executor.
        worker.shutdown();
        super.onDestroy();
    }

}
