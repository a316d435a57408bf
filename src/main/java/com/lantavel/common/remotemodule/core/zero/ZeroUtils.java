/*
 * Helpers for acting on an ad: checking whether its package is installed, or opening a URL or an
 * app-store page. Both openers go through startView, which launches an ACTION_VIEW intent from the
 * application context and logs any failure instead of throwing.
 */
package com.lantavel.common.remotemodule.core.zero;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lantavel.common.remotemodule.core.utils.Utils;

public class ZeroUtils {
    public static boolean isApkInstalled(Context context, String pkg) {
        // A null or empty package returns false without asking the PackageManager.
        if (Utils.isStringNull(pkg))
            return false;
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openWithBrowser(Context context, String url) {
        startView(context, Uri.parse(url));
    }

    /**
     * Opens the app store's page of adsPkg, its referrer tagged with this app's package and the
     * source id.
     */
    public static void goToInstallApk(Context context, String adsPkg, String ownPkg, String sourceId) {
        // appendQueryParameter encodes the referrer value, so its inner & and = stay one
        // parameter; ownPkg "com.x" and sourceId "zeropopupads" give referrer
        // "utm_source=com.x&utm_medium=zeropopupads".
        Uri uri = new Uri.Builder().scheme("market").authority("details")
                .appendQueryParameter("id", adsPkg)
                .appendQueryParameter("referrer", "utm_source=" + ownPkg + "&utm_medium=" + sourceId)
                .build();
        startView(context, uri);
    }

    private static void startView(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Starting from the application context rather than an Activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            // An intent no installed app handles ends here, so the caller gets no error.
            e.printStackTrace();
        }
    }
}
