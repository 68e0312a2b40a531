/*
 * Answers three yes-or-no questions from static state: whether external storage can be read,
 * whether it can be written, and whether any network interface holds a usable address. The storage
 * checks compare Environment's external storage state with the mounted constants. isOnline walks
 * the interfaces listed by java.net, so it reports on local addresses only, not on whether any
 * server can be reached.
 */
package com.normerio.camilacabellobestsongs;

import android.os.Environment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks of the network and of the external storage that downloads live on
 * (AudioCacheMap.getDirectory). Callers pass no Context, so each check uses what is reachable
 * without one.
 */
final class NetworkFlags {

    /**
     * True when external storage can be read, mounted read-write or read-only, so downloaded
     * files on it can be used.
     */
    static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        // Any other state, such as unmounted, removed or shared, gives false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when external storage is mounted read-write, so AudioCacheService may download files to
     * it and delete them.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when a network interface other than loopback is up with a routable address.
     */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found, so the null check
            // ends the loop and reports offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()
                            && !address.isAnyLocalAddress())
                        return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed: report offline
        }
        return false;
    }
}
