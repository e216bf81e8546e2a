/*
 * Resolves the distribution channel once and caches it in a static field. The value is first read
 * from the installed APK file through FileUtils.readComment; an exception or empty result falls
 * back to manifest meta-data, and a fixed default is returned when that lookup throws.
 */
package com.jalnevo.xshare.walle;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

public final class ChannelUtil {
    public static String channel;

    /**
     * Get the chanel information.
     */
    public static String getChannel(Context context) {
        // A null result is not cached, so the next call resolves again.
        return channel == null ? (channel = resolveChannel(context)) : channel;
    }

    public static String resolveChannel(Context context) {
        try {
            String apkChannel = readChannelFromApk(context);
            if (!TextUtils.isEmpty(apkChannel)) {
                return apkChannel;
            }
        } catch (Exception ignored) {
        }

        String packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // A missing meta-data bundle throws here and yields the default; a missing key returns
            // null instead.
            return applicationInfo.metaData.getString("UMENG_CHANNEL");
        } catch (Exception ignored) {
            return "XS00001";
        }
    }

    public static synchronized String readChannelFromApk(Context context) throws IOException {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String sourcePath = applicationInfo.sourceDir;
        File sourceFile = new File(sourcePath);
        return FileUtils.readComment(sourceFile);
    }
}
