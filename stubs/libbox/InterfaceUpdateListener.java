// Stand-in for sing-box's libbox (gomobile binding): callback the platform uses to report the
// default network interface.
package libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean hasIPv4, boolean hasIPv6);
}
