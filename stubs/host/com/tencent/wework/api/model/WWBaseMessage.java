// Stand-in for the WeCom (com.tencent.wework) SDK, which no registry serves; the WeCom app itself is the host it talks to.
package com.tencent.wework.api.model;

public abstract class WWBaseMessage {
}
