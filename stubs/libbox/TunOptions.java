// Stand-in for sing-box's libbox (gomobile binding): TUN settings the core hands to the platform's
// openTun, built from a tun inbound.
package libbox;

import java.util.List;

import unnamed.ListStringIterator;

/**
 * Carries only the MTU, addresses, routes and package lists, far fewer settings than libbox's
 * TunOptions offers to openTun.
 */
public class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4Address;
    private final List<RoutePrefix> inet6Address;
    private final List<RoutePrefix> inet4RouteAddress;
    private final List<RoutePrefix> inet6RouteAddress;
    private final List<String> includePackage;
    private final List<String> excludePackage;

    TunOptions(int mtu, List<RoutePrefix> inet4Address, List<RoutePrefix> inet6Address,
               List<RoutePrefix> inet4RouteAddress, List<RoutePrefix> inet6RouteAddress,
               List<String> includePackage, List<String> excludePackage) {
        this.mtu = mtu;
        this.inet4Address = inet4Address;
        this.inet6Address = inet6Address;
        this.inet4RouteAddress = inet4RouteAddress;
        this.inet6RouteAddress = inet6RouteAddress;
        this.includePackage = includePackage;
        this.excludePackage = excludePackage;
    }

    public int getMTU() {
        return mtu;
    }

    public RoutePrefixIterator getInet4Address() {
        return new ListRoutePrefixIterator(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return new ListRoutePrefixIterator(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return new ListRoutePrefixIterator(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return new ListRoutePrefixIterator(inet6RouteAddress);
    }

    public StringIterator getIncludePackage() {
        return new ListStringIterator(includePackage);
    }

    public StringIterator getExcludePackage() {
        return new ListStringIterator(excludePackage);
    }

    /** Iterates a list of prefixes; each getter returns a fresh one. */
    private static final class ListRoutePrefixIterator implements RoutePrefixIterator {
        private final List<RoutePrefix> items;
        private int position;

        ListRoutePrefixIterator(List<RoutePrefix> items) {
            this.items = items;
        }

        @Override
        public boolean hasNext() {
            return position < items.size();
        }

        @Override
        public RoutePrefix next() {
            return items.get(position++);
        }
    }
}
