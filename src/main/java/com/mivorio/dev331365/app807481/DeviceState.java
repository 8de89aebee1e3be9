/*
 * Static checks a caller can make before downloading or streaming: whether external storage is
 * mounted writable, and whether any network interface is up.
 */
package com.mivorio.dev331365.app807481;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class DeviceState {
    /** Whether external storage, where downloads go, is mounted for writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether a network other than loopback is up. */
    public static boolean isOnline() {
        try {
            // Any interface that is up and not loopback counts, whether or not it actually reaches
            // the internet.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Reached when no interface qualifies, and also when listing the interfaces failed.
        return false;
    }
}
