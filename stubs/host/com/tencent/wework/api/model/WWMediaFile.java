// Stand-in for the WeCom (com.tencent.wework) SDK, which no registry serves; the WeCom app itself is the host it talks to.
package com.tencent.wework.api.model;

public class WWMediaFile extends WWMediaMessage.WWMediaObject {
    public String fileName;
    public String filePath;
}
