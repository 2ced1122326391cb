/*
 * Reads string values from the manifest meta-data of the application or of the given activity and
 * returns null when the lookup fails for any reason. The three-argument overload replaces that
 * null with a caller-supplied default.
 */
package com.galrovex.uniplugin_wwk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataUtils {

    public static String getApplicationMetaData(Context context, String metaKey) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString(metaKey);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getApplicationMetaData(Context context, String metaKey, String defaultValue) {
        String metaData = MetaDataUtils.getApplicationMetaData(context, metaKey);
        return metaData != null ? metaData : defaultValue;
    }

    public static String getActivityMetaData(Activity activity, String key) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(
                activity.getComponentName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
