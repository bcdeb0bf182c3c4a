/*
 * Fakes the Android side of building a VPN interface for Robolectric tests. Whether establish
 * hands out a descriptor depends only on the consent that tests set through
 * ShadowVpnService.setPrepareResult. The String forms of the address methods resolve their text
 * here and then pass an InetAddress to the real builder.
 */
package com.renlara.app;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Android's part in establishing a TUN: with VPN consent given (VpnService.prepare answers null),
 * establish hands out an open descriptor; without it, null. Allowed and disallowed apps are
 * checked against the installed packages. The String forms of addAddress, addRoute and
 * addDnsServer parse with the JVM's InetAddress, which lacks Android's parseNumericAddress.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /**
     * The builder being shadowed. The address methods call its InetAddress overloads, which this
     * class doesn't replace, so those run the real builder code instead of looping back here.
     */
    @RealObject
    VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // A non-null Intent means consent is still missing. The app then gets null, just as on a
        // device.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        // Each call opens a fresh temp file read-write, so every established TUN is a distinct
        // live descriptor. Callers can close it, and a closed one then fails on getFd.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        // For an unknown package this throws NameNotFoundException, which reaches whoever asked to
        // allow or disallow that app.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // A numeric literal parses without a lookup. A host name would start a DNS query, and a
        // failure surfaces as UnknownHostException, which is an IOException.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }
}
