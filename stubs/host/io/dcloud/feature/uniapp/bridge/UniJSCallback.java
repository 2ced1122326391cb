// Stand-in for the uni-app runtime (the host that loads these plug-ins): a page's callback function.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the page once; the callback is released after it. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for later answers. */
    void invokeAndKeepAlive(Object data);
}
