package com.lantavel.common.remotemodule.core.utils;

import android.os.Build;

public class Utils {
    public static boolean isStringNull(String str) {
        return null == str || str.length() == 0;
    }

    /**
     * True on a debug build of the running system (eng or userdebug), false on a user build.
     */
    public static boolean isDebugBuild() {
        return !"user".equals(Build.TYPE);
    }
}
