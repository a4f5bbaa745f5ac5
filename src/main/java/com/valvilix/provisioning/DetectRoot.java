package com.valvilix.provisioning;

import java.io.File;

/**
 * Sets isRooted to 1 where an su binary stands on one of the usual paths, else to 2.
 */
public class DetectRoot implements Runnable {

    public static int isRooted = 0;

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/su/bin/su"};

    @Override
    public void run() {
        int rooted = 2;
        for (String path : SU_PATHS)
            if (new File(path).exists())
                rooted = 1;
        isRooted = rooted;
    }
}
