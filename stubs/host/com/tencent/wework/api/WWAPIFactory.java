// Stand-in for the WeCom (com.tencent.wework) SDK, which no registry serves; the WeCom app itself is the host it talks to.
package com.tencent.wework.api;

import android.content.Context;

public class WWAPIFactory {
    public static IWWAPI createWWAPI(Context context) {
        return new WWAPIImpl(context);
    }
}
