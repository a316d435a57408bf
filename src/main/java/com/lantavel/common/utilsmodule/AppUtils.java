package com.lantavel.common.utilsmodule;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtils {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static PackageInfo getPackageInfo(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The package's version name, or null when it is not installed.
     */
    public static String getAppVersionName(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        return null == info ? null : info.versionName;
    }

    /**
     * The package's version code, or -1 when it is not installed.
     */
    public static int getAppVersionCode(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        return null == info ? -1 : info.versionCode;
    }

    /**
     * Whole days since the package was first installed, or 0 when it is not installed.
     */
    public static int getUserDay(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        if (null == info)
            return 0;
        return (int) Math.max(0, (System.currentTimeMillis() - info.firstInstallTime) / DAY_MS);
    }
}
