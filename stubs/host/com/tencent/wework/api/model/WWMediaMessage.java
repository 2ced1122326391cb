// Stand-in for the WeCom (com.tencent.wework) SDK, which no registry serves; the WeCom app itself is the host it talks to.
package com.tencent.wework.api.model;

public abstract class WWMediaMessage extends WWBaseMessage {
    /** A message to share, with the sending app's details. */
    public abstract static class WWMediaObject extends WWMediaMessage {
        public String appName;
        public String appId;
        public String appPkg;
        public String agentId;
    }
}
