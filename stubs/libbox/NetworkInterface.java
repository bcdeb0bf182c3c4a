// Stand-in for sing-box's libbox (gomobile binding): a network interface reported by the
// platform.
package libbox;

public class NetworkInterface {
    int index;
    String name;
    int mtu;
    int flags;
    StringIterator addresses;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }
}
