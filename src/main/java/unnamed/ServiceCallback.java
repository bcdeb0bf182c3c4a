/*
 * Forwards the core's socket-protection and TUN-descriptor calls to ZixiaVpnService.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import com.renlara.app.ZixiaVpnService;

/**
 * Forwards the TUN role's calls to the service. The role number only tells the two instances
 * START makes apart; both forward the same way.
 */
public final class ServiceCallback implements VpnServiceController {
    public final int role;
    public final ZixiaVpnService service;

    public ServiceCallback(int role, ZixiaVpnService service) {
        this.role = role;
        this.service = service;
    }

    @Override
    public boolean protect(int fd) {
        // The service's answer for the socket is returned unchanged.
        return service.protect(fd);
    }

    @Override
    public void setTunDescriptor(ParcelFileDescriptor descriptor) {
        // Overwrites whatever descriptor the service held before.
        service.tunDescriptor = descriptor;
    }
}
