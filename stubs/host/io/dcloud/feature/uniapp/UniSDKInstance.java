// Stand-in for the uni-app runtime (the host that loads these plug-ins): the page instance that a module is
// given in mUniSDKInstance.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Maps uni-app's "_doc" path onto the folder files/_doc of the app; any other uri is returned as it is.
     */
    public Uri rewriteUri(Uri uri, String type) {
        String path = uri.getPath();
        if (uri.getScheme() != null || path == null || !(path.equals("_doc") || path.startsWith("_doc/"))) {
            return uri;
        }
        return Uri.fromFile(new File(context.getFilesDir(), path));
    }
}
