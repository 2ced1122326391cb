// Stand-in for the WeCom (com.tencent.wework) SDK, which no registry serves; the WeCom app itself is the host it talks to.
package com.tencent.wework.api.model;

public class WWMediaLink extends WWMediaMessage.WWMediaObject {
    public String thumbUrl;
    public String webpageUrl;
    public String title;
    public String description;
}
