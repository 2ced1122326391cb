// Stand-in for the WeCom (com.tencent.wework) SDK, which no registry serves; the WeCom app itself is the host it talks to.
package com.tencent.wework.api;

import com.tencent.wework.api.model.WWMediaMessage;

public interface IWWAPI {
    boolean registerApp(String schema);

    boolean isWWAppInstalled();

    /** Hands the message to WeCom and answers the handler with a WWSimpleRespMessage. */
    boolean sendMessage(WWMediaMessage.WWMediaObject message, IWWAPIEventHandler handler);
}
