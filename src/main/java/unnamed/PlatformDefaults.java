/*
 * Supplies a fixed default for the libbox platform: an interface iterator that yields nothing.
 */
package unnamed;

import java.util.NoSuchElementException;

import libbox.NetworkInterface;
import libbox.NetworkInterfaceIterator;

public final class PlatformDefaults {
    /**
     * The interface list given to the core: empty.
     */
    public static final NetworkInterfaceIterator INTERFACES = new NetworkInterfaceIterator() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public NetworkInterface next() {
            // hasNext is always false, so next always throws, as the Iterator contract requires.
            throw new NoSuchElementException();
        }
    };
}
