/*
 * Implements the libbox platform callbacks for an Android VPN service: openTun turns TunOptions
 * into a VpnService interface and returns its file descriptor, and startDefaultInterfaceMonitor
 * reports the current default network interface. The same class also serves unrelated roles picked
 * by constructor: startup initializer discovery, accessibility action dispatch, key event routing,
 * window layout tracking and channel messaging. The fields first, second and third hold different
 * objects for each role, and each role's methods cast them to the types they expect. A method
 * therefore only works on an instance built with matching field contents. Most remaining platform
 * methods return fixed defaults or do nothing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Trace;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.renlara.app.R;
import com.renlara.app.ZixiaVpnService;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.plugin.editing.TextInputPlugin;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

import libbox.BridgeOptions;
import libbox.BridgeSession;
import libbox.ConnectionOwner;
import libbox.InterfaceUpdateListener;
import libbox.LocalDNSTransport;
import libbox.NeighborUpdateListener;
import libbox.NetworkInterfaceIterator;
import libbox.Notification;
import libbox.PlatformInterface;
import libbox.PlatformUser;
import libbox.RoutePrefix;
import libbox.RoutePrefixIterator;
import libbox.ShellSession;
import libbox.StringIterator;
import libbox.TunOptions;
import libbox.WIFIState;

/**
 * Libbox 平台接口实现：处理 TUN 设备打开与默认网卡上报。
 * 同一个类还按构造函数承担其他角色（按键分发、启动初始化、消息通道、窗口布局回调等），
 * 三个通用字段的含义随所用构造函数而定。
 */
public final class LibboxPlatformHandler implements PlatformInterface {

    /**
     * Created lazily by getInstance; volatile lets threads that skip the lock see a fully
     * constructed object.
     */
    public static volatile LibboxPlatformHandler instance;
    public static final Object LOCK = new Object();

    /**
     * Its type depends on the constructor: a map of initialized classes, a responder array, a
     * library name, a nested channel instance, a messenger, a queue or a HandlerHolder.
     */
    public final Object first;
    public Object third;
    public Object second;

    public static LibboxPlatformHandler getInstance(Context context) {
        // Double-checked: the outer read avoids locking after creation, and the inner read stops
        // two threads from each building one. The context matters only on the first call.
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) instance = new LibboxPlatformHandler(context);
            }
        }
        return instance;
    }

    public LibboxPlatformHandler(Context context) {
        // Stores the application context rather than the argument itself. second collects
        // discovered initializer classes, and first maps each initialized class to its create
        // result.
        third = context.getApplicationContext();
        second = new HashSet<>();
        first = new HashMap<>();
    }

    public LibboxPlatformHandler(KeyEventViewDelegate viewDelegate) {
        // Key role: the delegate must be a FlutterHostView. first holds two responders that both
        // get every event, and second tracks events being redispatched. This instance is set as
        // handler on a new HandlerHolder for the view's messenger.
        second = new HashSet<>();
        third = viewDelegate;
        FlutterHostView view = (FlutterHostView) viewDelegate;
        first = new KeyResponder[]{
                new EmbedderKeyResponder(view.getBinaryMessenger()),
                new ChannelAdapter(new KeyEventChannel(view.getBinaryMessenger()))};
        new HandlerHolder(view.getBinaryMessenger()).handler = this;
    }

    public LibboxPlatformHandler(String libraryName, String assetsDir, String thirdValue) {
        // Null arguments fall back to default library and assets directory names; third is kept as
        // given.
        first = libraryName == null ? "libapp.so" : libraryName;
        second = assetsDir == null ? "flutter_assets" : assetsDir;
        third = thirdValue;
    }

    public LibboxPlatformHandler(Messenger messenger, FlutterJNI flutterJNI) {
        HandlerHolder handlerHolder = new HandlerHolder(0, this);
        // first must be assigned before the ChannelAdapter is built, because the adapter receives
        // it. second keeps the FlutterJNI used by dispatchSemanticsAction.
        first = new LibboxPlatformHandler(messenger, "flutter/accessibility", StandardCodec.INSTANCE);
        messenger.setMessageHandler("flutter/accessibility", new ChannelAdapter(2, first, handlerHolder));
        second = flutterJNI;
    }

    public LibboxPlatformHandler(Object first, Object second, Object third) {
        // The channel methods expect first to be a Messenger, second the channel name and third a
        // codec. openTun expects first to be the VPN service and second a VpnServiceController.
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public LibboxPlatformHandler() {
        // Only first is set; second and third stay null.
        first = new ConcurrentLinkedQueue<>();
    }

    public LibboxPlatformHandler(HandlerHolder holder) {
        // Layout role: the HandlerHolder's handler supplies the callback list, the lock guards the
        // layout map, and the WeakHashMap's weak Activity keys do not keep activities reachable.
        first = holder;
        second = new ReentrantLock();
        third = new WeakHashMap<>();
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    /**
     * Because usePlatformAutoDetectInterfaceControl returns true, each socket fd passed here goes
     * to protect on the VpnServiceController held in third.
     */
    @Override
    public void autoDetectInterfaceControl(int fd) {
        ((VpnServiceController) third).protect(fd);
    }

    /**
     * 枚举当前所有活动网卡并记录日志。
     */
    public static void refreshInterfaces() {
        // Keeps interfaces that are up, not loopback, have at least one address and whose name
        // does not start with tun. Any failure is only logged.
        List<libbox.NetworkInterface> fresh = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> nif = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces; the method
            // then returns without the final log line.
            if (nif == null) return;

            for (NetworkInterface n : Collections.list(nif)) {
                // 单卡失败不影响其他网卡
                try {
                    if (!n.isUp() || n.isLoopback()) continue;
                    String name = n.getName();
                    if (name == null || name.startsWith("tun")) continue;

                    List<InetAddress> addrs = Collections.list(n.getInetAddresses());
                    if (addrs.isEmpty()) continue;

                    libbox.NetworkInterface item = new libbox.NetworkInterface();
                    item.setIndex(n.getIndex());
                    item.setName(name);
                    int mtu = 1500;
                    try {
                        mtu = n.getMTU();
                    } catch (Throwable e) {
                        // 取不到 MTU 时沿用默认值
                    }
                    item.setMTU(mtu);
                    // IFF_UP | IFF_BROADCAST | IFF_RUNNING | IFF_MULTICAST
                    item.setFlags(0x1 | 0x2 | 0x40 | 0x1000);
                    try {
                        // Null host addresses are dropped. A failure here loses only the address
                        // list, and the interface is still added.
                        ArrayList<String> addrStrs = new ArrayList<>();
                        for (InetAddress a : addrs) {
                            String s = a.getHostAddress();
                            if (s != null) addrStrs.add(s);
                        }
                        item.setAddresses(new ListStringIterator(addrStrs));
                    } catch (Throwable e) {
                        Log.w("LibboxPlatform", "设置地址失败(" + name + "): " + e.getMessage());
                    }
                    fresh.add(item);
                    Log.i("LibboxPlatform", "网卡: " + name + " addrs=" + addrs.size());
                } catch (Throwable e) {
                    Log.w("LibboxPlatform", "枚举网卡失败: " + e.getMessage());
                }
            }
        } catch (Throwable e) {
            Log.w("LibboxPlatform", "refreshInterfaces 失败: " + e.getMessage());
        }
        Log.i("LibboxPlatform", "网卡缓存 " + fresh.size() + " 张");
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() {
        // Returns a fixed iterator from PlatformDefaults instead of enumerating live interfaces.
        return PlatformDefaults.INTERFACES;
    }

    @Override
    public boolean includeAllNetworks() { return false; }

    @Override
    public LocalDNSTransport localDNSTransport() { return null; }

    @Override
    public WIFIState readWIFIState() { return null; }

    @Override
    public void clearDNSCache() { }

    @Override
    public void sendNotification(Notification notification) { }

    /**
     * 使用 Android VpnService 建立 TUN 接口，return fd（失败返回 0）。
     */
    @Override
    public int openTun(TunOptions options) {
        // Collects a one-line description of everything applied, logged only when establish
        // succeeds.
        StringBuilder summary = new StringBuilder("openTun mtu=");
        summary.append(options.getMTU());
        ZixiaVpnService service = (ZixiaVpnService) first;
        // Non-blocking mode makes reads on the returned fd non-blocking.
        VpnService.Builder tunBuilder = service.new Builder().setSession("紫霞VPN")
                .setMtu(options.getMTU()).setBlocking(false);
        // Each option group has its own try. A failure reading one group is noted in the summary,
        // and the rest of the builder is still configured.
        try {
            RoutePrefixIterator v4Addresses = options.getInet4Address();
            while (v4Addresses.hasNext()) {
                RoutePrefix prefix = v4Addresses.next();
                tunBuilder.addAddress(prefix.address(), prefix.prefix());
                summary.append(" v4=");
                summary.append(prefix.address());
                summary.append("/");
                summary.append(prefix.prefix());
            }
        } catch (Throwable e) {
            summary.append(" v4err=");
            summary.append(e.getMessage());
        }
        try {
            RoutePrefixIterator v6Addresses = options.getInet6Address();
            while (v6Addresses.hasNext()) {
                RoutePrefix prefix = v6Addresses.next();
                tunBuilder.addAddress(prefix.address(), prefix.prefix());
                summary.append(" v6=");
                summary.append(prefix.address());
                summary.append("/");
                summary.append(prefix.prefix());
            }
        } catch (Throwable e) {
            summary.append(" v6err=");
            summary.append(e.getMessage());
        }
        // Counts only IPv4 routes; the count decides the default-route fallback below and goes
        // into the summary.
        int routeCount = 0;
        try {
            RoutePrefixIterator v4Routes = options.getInet4RouteAddress();
            while (v4Routes.hasNext()) {
                RoutePrefix prefix = v4Routes.next();
                tunBuilder.addRoute(prefix.address(), prefix.prefix());
                routeCount++;
            }
        } catch (Throwable e) {
            summary.append(" r4err=");
            summary.append(e.getMessage());
        }
        // 没有 IPv4 路由时走全局默认路由
        if (routeCount == 0) {
            // Prefix length 0 covers every IPv4 address.
            tunBuilder.addRoute("0.0.0.0", 0);
        }
        // IPv6 route errors are swallowed without a summary note, and there is no IPv6
        // default-route fallback.
        try {
            RoutePrefixIterator v6Routes = options.getInet6RouteAddress();
            while (v6Routes.hasNext()) {
                RoutePrefix prefix = v6Routes.next();
                tunBuilder.addRoute(prefix.address(), prefix.prefix());
            }
        } catch (Throwable e) {
        }
        // Two fixed DNS servers are always added, whatever TunOptions says; the summary's dns=2
        // reflects this.
        tunBuilder.addDnsServer("1.1.1.1");
        tunBuilder.addDnsServer("8.8.8.8");
        // addAllowedApplication throws for an unknown package; each package has its own try, so
        // an unknown one is skipped and the rest of the list is still added.
        try {
            StringIterator includePackage = options.getIncludePackage();
            while (includePackage.hasNext()) {
                String packageName = includePackage.next();
                try {
                    tunBuilder.addAllowedApplication(packageName);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // Android does not allow allowed and disallowed applications on one builder. If the
        // include list added anything, these calls throw and are swallowed per package.
        try {
            StringIterator excludePackage = options.getExcludePackage();
            while (excludePackage.hasNext()) {
                String packageName = excludePackage.next();
                try {
                    tunBuilder.addDisallowedApplication(packageName);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        // 本应用自身的流量不走 TUN
        try {
            // With any allowed application already added, this call throws. The error is recorded
            // as disallowErr instead of aborting openTun.
            tunBuilder.addDisallowedApplication(service.getPackageName());
            summary.append(" disallow=");
            summary.append(service.getPackageName());
        } catch (Throwable e) {
            summary.append(" disallowErr=");
            summary.append(e.getMessage());
        }
        summary.append(" routes=").append(routeCount).append(" dns=2");
        // establish returns null when the VPN permission has not been granted; 0 is then returned
        // and the error reported.
        ParcelFileDescriptor descriptor = tunBuilder.establish();
        // The descriptor object goes to the controller in second, and libbox receives only the
        // integer fd.
        if (descriptor != null) {
            ((VpnServiceController) second).setTunDescriptor(descriptor);
            Log.i("LibboxPlatform", summary.toString() + " fd=" + descriptor.getFd());
            return descriptor.getFd();
        }
        ErrorReporter.report("establish 返回 null（VPN 未授权？）");
        return 0;
    }

    /**
     * 查找当前默认出口网卡，并把其名称、索引及 IPv4/IPv6 可用性一次性上报给 libbox。
     */
    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // Reports the state at call time once; no network callback is registered here.
        try {
            Object service = ((ZixiaVpnService) first).getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager cm = service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
            // A missing ConnectivityManager, active network or link properties all end in the
            // missing-interface-name log and an early return.
            Network network = cm != null ? cm.getActiveNetwork() : null;
            if (network != null) {
                cm.getNetworkCapabilities(network);
            }
            LinkProperties link = network != null ? cm.getLinkProperties(network) : null;
            String ifname = link != null ? link.getInterfaceName() : null;
            if (ifname == null || ifname.isEmpty()) {
                Log.w("LibboxPlatform", "startDefaultInterfaceMonitor: 拿不到默认网卡名");
                return;
            }
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            if (nifs == null) return;
            NetworkInterface ni = null;
            // The name from LinkProperties is matched against Java's interface list to get its
            // index and addresses; no match returns silently.
            for (NetworkInterface n : Collections.list(nifs)) {
                if (Utils.areEqual(n.getName(), ifname)) { ni = n; break; }
            }
            if (ni == null) return;
            boolean hasV4 = false;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet4Address) { hasV4 = true; break; }
            }
            boolean hasV6 = false;
            for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                if (a instanceof Inet6Address) { hasV6 = true; break; }
            }
            listener.updateDefaultInterface(ni.getName(), ni.getIndex(), hasV4, hasV6);
            Log.i("LibboxPlatform", "默认网卡上报: " + ni.getName() + "#" + ni.getIndex()
                    + " v4=" + hasV4 + " v6=" + hasV6);
        } catch (Throwable e) {
            Log.w("LibboxPlatform", "startDefaultInterfaceMonitor 失败: " + e.getMessage());
        }
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) { }

    @Override
    public void startNeighborMonitor(NeighborUpdateListener listener) { }

    @Override
    public void closeNeighborMonitor(NeighborUpdateListener listener) { }

    @Override
    public void registerMyInterface(String name) { }

    // ---- 其他未实现的平台特性，返回空操作/默认值 ----
    @Override public void checkPlatformShell() {}
    @Override public String tailscaleHostname() { return null; }
    @Override public String lookupSFTPServer() { return null; }
    @Override public PlatformUser lookupUser(String username) { return null; }
    @Override public ShellSession openShellSession(PlatformUser user, String workingDir, StringIterator args, String sessionId, int cols, int rows) { return null; }
    @Override public String readSystemSSHHostKey() { return null; }
    @Override public BridgeSession createBridge(BridgeOptions options) { return null; }
    @Override public boolean underNetworkExtension() { return false; }
    @Override public ConnectionOwner findConnectionOwner(int ipProtocol, String srcAddr, int srcPort, String dstAddr, int dstPort) {
        // 返回空的默认归属信息
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(0);
        owner.setUserName("");
        owner.setProcessPath("");
        return owner;
    }
    @Override public boolean usePlatformBridge() { return false; }
    @Override public boolean usePlatformShell() { return false; }
    @Override public void cancelNotification(String id, int code) {}

    // ====== 启动初始化角色 ======

    /**
     * 从清单元数据中找出所有登记为启动项的初始化器并逐个初始化。
     */
    public void discoverAndInitialize(Bundle bundle) {
        // Classes found by earlier calls stay in second and are iterated again; doInitialize skips
        // any already in first.
        HashSet discovered = (HashSet) second;
        String startupValue = ((Context) third).getString(R.string.androidx_startup);
        // A null bundle does nothing.
        if (bundle != null) {
            try {
                // One initializing set is shared across the whole pass so dependency cycles can be
                // detected.
                HashSet initializing = new HashSet<>();
                for (String key : bundle.keySet()) {
                    // Only bundle keys whose string value equals the androidx_startup resource
                    // string are treated as class names, and only classes assignable to
                    // StartupInitializer are kept.
                    if (startupValue.equals(bundle.getString(key, null))) {
                        Class component = Class.forName(key);
                        if (StartupInitializer.class.isAssignableFrom(component)) {
                            discovered.add(component);
                        }
                    }
                }
                for (Class component : (HashSet<Class>) discovered) {
                    doInitialize(component, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    /**
     * 先递归初始化依赖，再初始化自身；initializing 用于检测循环依赖。
     */
    public void doInitialize(Class component, HashSet initializing) {
        HashMap initialized = (HashMap) first;
        boolean tracing;
        // On API 29 and later the public check is used. Older versions read TRACE_TAG_APP and
        // Trace.isTagEnabled by reflection once and cache them in Utils. The tag is stored before
        // the method, so a non-null cached method means the tag is already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tracing = TraceApi29.isEnabled();
        } else {
            try {
                if (Utils.isTagEnabledMethod == null) {
                    Utils.traceTagApp = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                    Utils.isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);
                }
                tracing = (Boolean) Utils.isTagEnabledMethod.invoke(null, Utils.traceTagApp);
            } catch (Exception e) {
                // Any reflection failure only turns tracing off.
                Utils.handleException("isTagEnabled", e);
                tracing = false;
            }
        }
        try {
            if (tracing) {
                Trace.beginSection(Utils.truncateLabel(component.getSimpleName()));
            }
            // A class already on the current path means a loop. If A depends on B and B on A, A is
            // added, B is entered, and B's call for A throws here. The exception is then wrapped
            // in StartupException by B's catch and again by A's.
            if (initializing.contains(component)) {
                throw new IllegalStateException("Cannot initialize " + component.getName() + ". Cycle detected.");
            }
            if (!initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    // Needs a no-argument constructor that is accessible here. Any failure,
                    // including one from a dependency, is wrapped in StartupException.
                    StartupInitializer initializer = (StartupInitializer) component.getDeclaredConstructor().newInstance();
                    List dependencies = initializer.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (Class dependency : (List<Class>) dependencies) {
                            if (!initialized.containsKey(dependency)) {
                                doInitialize(dependency, initializing);
                            }
                        }
                    }
                    // create runs only after every dependency is in first. The class leaves
                    // initializing and is cached only on success, so later calls skip it.
                    Object result = initializer.create((Context) third);
                    initializing.remove(component);
                    initialized.put(component, result);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                initialized.get(component);
            }
        } finally {
            Trace.endSection();
        }
    }

    // ====== 无障碍通道角色 ======

    public void dispatchSemanticsAction(int virtualViewId, AccessibilityAction action) {
        ((FlutterJNI) second).dispatchSemanticsAction(virtualViewId, action);
    }

    /**
     * Forwards to the FlutterJNI in second with an argument payload; the other overload sends
     * none.
     */
    public void dispatchSemanticsAction(int virtualViewId, AccessibilityAction action, Serializable args) {
        ((FlutterJNI) second).dispatchSemanticsAction(virtualViewId, action, args);
    }

    // ====== 按键分发角色 ======

    /**
     * 把按键事件交给所有响应者；被重新派发回来的事件直接放行。
     */
    public boolean handleEvent(KeyEvent event) {
        KeyResponder[] responders = (KeyResponder[]) first;
        // An event put into second by onUnhandled is removed here and answered with false. The
        // view system then handles it without sending it to the responders again.
        boolean redispatched = ((HashSet) second).remove(event);
        if (redispatched) {
            return false;
        }
        if (responders.length > 0) {
            // Each responder gets its own callback around the same tracker. true is returned as
            // soon as the event is handed out, and the outcome comes back through the callbacks.
            EventCallbackTracker tracker = new EventCallbackTracker(this, event);
            for (int i = 0; i < responders.length; i++) {
                responders[i].handleEvent(event, new EventResponseCallback(tracker));
            }
            return true;
        }
        // With no responders, the event goes straight to the fallback path.
        onUnhandled(event);
        return true;
    }

    /**
     * 响应者都未处理时，先尝试交给文本输入连接，否则重新派发给视图树。
     */
    public void onUnhandled(KeyEvent event) {
        HashSet redispatched = (HashSet) second;
        KeyEventViewDelegate viewDelegate = (KeyEventViewDelegate) third;
        // Without a view delegate nothing happens, not even redispatch.
        if (viewDelegate != null) {
            FlutterHostView view = (FlutterHostView) viewDelegate;
            TextInputPlugin textInput = view.textInput;
            // Text editing is tried only when the input method accepts text and an input
            // connection exists; otherwise the event is redispatched.
            boolean acceptingText = textInput.inputMethodManager.isAcceptingText();
            boolean handled = false;
            if (acceptingText) {
                TextEditingConnection connection = textInput.inputConnection;
                if (connection != null) {
                    SpannableStringBuilder editable = connection.editable;
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Arrow keys on key down move the cursor, passing the shift state along.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                            handled = connection.moveCursorHorizontally(true, event.isShiftPressed());
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            handled = connection.moveCursorHorizontally(false, event.isShiftPressed());
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                            handled = connection.moveCursorVertically(true, event.isShiftPressed());
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                            handled = connection.moveCursorVertically(false, event.isShiftPressed());
                        } else {
                            EditorInfo editorInfo;
                            // 单行输入框里的回车触发编辑器动作
                            if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                    || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER)
                                    && ((editorInfo = connection.editorInfo).inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                                // IME_MASK_ACTION keeps only the action bits of imeOptions. For
                                // example, IME_ACTION_DONE combined with IME_FLAG_NO_EXTRACT_UI
                                // yields IME_ACTION_DONE.
                                connection.performEditorAction(editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION);
                                handled = true;
                            } else {
                                // Typing replaces the selection. For selection 5..2 and the
                                // character x, min=2 and max=5, so characters 2 to 4 are deleted,
                                // x is inserted at 2 and the cursor moves to 3.
                                int selectionStart = Selection.getSelectionStart(editable);
                                int selectionEnd = Selection.getSelectionEnd(editable);
                                int unicodeChar = event.getUnicodeChar();
                                // A negative selection bound or a unicodeChar of 0 leaves the
                                // event unhandled.
                                if (selectionStart >= 0 && selectionEnd >= 0 && unicodeChar != 0) {
                                    int min = Math.min(selectionStart, selectionEnd);
                                    int max = Math.max(selectionStart, selectionEnd);
                                    // The delete, insert and selection change are grouped into one
                                    // batch edit.
                                    connection.beginBatchEdit();
                                    if (min != max) {
                                        editable.delete(min, max);
                                    }
                                    editable.insert(min, String.valueOf((char) unicodeChar));
                                    int cursor = min + 1;
                                    connection.setSelection(cursor, cursor);
                                    connection.endBatchEdit();
                                    handled = true;
                                }
                            }
                        }
                    }
                }
            }
            if (!handled) {
                // The event is marked before dispatch so handleEvent recognizes it and returns
                // false. If it is still in the set afterwards, no handleEvent call saw it.
                // Removing it here also keeps the set from growing.
                redispatched.add(event);
                view.getRootView().dispatchKeyEvent(event);
                if (redispatched.remove(event)) {
                    Log.w("KeyboardManager", "A redispatched key event was consumed before reaching KeyboardManager");
                }
            }
        }
    }

    // ====== 窗口布局回调角色 ======

    /**
     * 记录 Activity 的最新布局信息，发生变化时通知该 Activity 的所有回调。
     */
    public void onLayoutChanged(Activity activity, WindowLayoutState layoutState) {
        WeakHashMap layouts = (WeakHashMap) third;
        ReentrantLock lock = (ReentrantLock) second;
        // The lock covers only the compare-and-store on the map; callbacks run outside it.
        lock.lock();
        try {
            // A layout equal to the stored one returns without notifying. The first layout for an
            // Activity compares against null and goes ahead.
            if (layoutState.equals(layouts.get(activity))) {
                return;
            }
            layouts.put(activity, layoutState);
        } finally {
            lock.unlock();
        }
        // Only callbacks registered for the same Activity are updated; each gets lastLayout set
        // before its consumer runs.
        for (LayoutCallback callback : ((LayoutCallbackRegistry) ((HandlerHolder) first).handler).callbacks) {
            if (!callback.activity.equals(activity)) {
                continue;
            }
            callback.lastLayout = layoutState;
            callback.consumer.accept(layoutState);
        }
    }

    // ====== 消息通道角色 ======

    public void invokeMethod(String method, Object arguments, ChannelResult resultHandler) {
        ((Messenger) first).send((String) second,
                ((MethodCallCodec) third).encodeMethodCall(new ChannelCall(method, arguments)),
                resultHandler == null ? null : new ReplyWrapper(1, this, resultHandler));
    }

    /**
     * Encodes with the encoder in third and sends on the channel name in second. With a null reply
     * handler no reply callback is passed; otherwise replies go through a ReplyWrapper tied to
     * this instance.
     */
    public void send(Serializable message, ReplyHandler replyHandler) {
        ((Messenger) first).send((String) second, ((MessageEncoder) third).encodeMessage(message),
                replyHandler == null ? null : new ReplyWrapper(0, this, replyHandler));
    }

    /**
     * Registers a ChannelAdapter bound to this instance and the given handler under the channel
     * name in second.
     */
    public void setMessageHandler(ChannelCallHandler handler) {
        ((Messenger) first).setMessageHandler((String) second, new ChannelAdapter(9, this, handler));
    }
}
