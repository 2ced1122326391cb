/*
 * Reads the running application's own label and package name from the given Context.
 */
package com.galrovex.uniplugin_wwk;

import android.content.Context;

public class AppInfoUtils {

    /**
     * The application's label from the manifest.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
