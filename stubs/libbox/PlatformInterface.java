// Stand-in for sing-box's libbox (gomobile binding): the interface the app implements so the
// core can use platform features (TUN, interfaces, notifications, ...).
package libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd);

    NetworkInterfaceIterator getInterfaces();

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    WIFIState readWIFIState();

    void clearDNSCache();

    void sendNotification(Notification notification);

    int openTun(TunOptions options);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void startNeighborMonitor(NeighborUpdateListener listener);

    void closeNeighborMonitor(NeighborUpdateListener listener);

    void registerMyInterface(String name);

    void checkPlatformShell();

    String tailscaleHostname();

    String lookupSFTPServer();

    PlatformUser lookupUser(String username);

    ShellSession openShellSession(PlatformUser user, String workingDir, StringIterator args, String sessionId, int cols, int rows);

    String readSystemSSHHostKey();

    BridgeSession createBridge(BridgeOptions options);

    boolean underNetworkExtension();

    ConnectionOwner findConnectionOwner(int ipProtocol, String srcAddr, int srcPort, String dstAddr, int dstPort);

    boolean usePlatformBridge();

    boolean usePlatformShell();

    void cancelNotification(String id, int code);
}
