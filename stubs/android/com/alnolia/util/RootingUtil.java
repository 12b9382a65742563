// Stand-in for the maker's rooting-detection library, which is not available; written from this
// app's caller (EntryActivity). Under Robolectric none of the signs exist, so it answers "not rooted".
package com.alnolia.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Looks for signs of a rooted device on the file system and in the build.
 */
public class RootingUtil {

    private static final String[] SUPERUSER_APPS = {
            "/system/app/Superuser.apk",
            "/system/app/Superuser/Superuser.apk",
            "/system/app/SuperSU.apk",
            "/system/app/SuperSU/SuperSU.apk",
    };

    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/system/sbin/su",
            "/sbin/su",
            "/system/su",
            "/system/bin/.ext/.su",
            "/system/usr/we-need-root/su-backup",
            "/system/xbin/mu",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su",
            "/su/bin/su",
            "/vendor/bin/su",
    };

    /** A superuser manager app on the system partition, or a firmware signed with test keys. */
    public static boolean isSuperUserAppExist() {
        for (String path : SUPERUSER_APPS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    /** An su binary in one of the usual places. */
    public static boolean isRootedBinaryExist() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** The system partition mounted read-write, or writable by this process. */
    public static boolean canWriteOnSystem() {
        File system = new File("/system");
        if (system.isDirectory() && system.canWrite()) {
            return true;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(" ");
                if (fields.length > 3 && fields[1].equals("/system")
                        && ("," + fields[3] + ",").contains(",rw,")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no mount table to read
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }
        return false;
    }
}
