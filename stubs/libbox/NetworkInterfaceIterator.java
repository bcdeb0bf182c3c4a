// Stand-in for sing-box's libbox (gomobile binding): iterator over the platform's network
// interfaces.
package libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
