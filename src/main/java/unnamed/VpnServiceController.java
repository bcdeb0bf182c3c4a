/*
 * Lets the TUN role reach the VPN service through these two calls and nothing else.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

/**
 * What the TUN role needs of the VPN service: protecting the core's sockets and keeping the TUN.
 */
public interface VpnServiceController {
    boolean protect(int fd);

    void setTunDescriptor(ParcelFileDescriptor descriptor);
}
