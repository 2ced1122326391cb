/*
 * Exposes text, image, file, video and link sharing, plus an installed check, to the JavaScript
 * side through IWWAPI. Each share method validates its own fields and then calls config, which
 * creates the API object and registers the schema once per module instance. sendMessage then
 * stamps the app name, package, appId and agentId onto the media object and hands it to the API,
 * whose reply goes to the JS callback. Images are first downloaded on a worker thread and sent
 * from the main thread, and every callback receives a ResultModel.
 */
package com.galrovex.uniplugin_wwk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.WWAPIFactory;
import com.tencent.wework.api.model.WWMediaFile;
import com.tencent.wework.api.model.WWMediaImage;
import com.tencent.wework.api.model.WWMediaLink;
import com.tencent.wework.api.model.WWMediaMessage;
import com.tencent.wework.api.model.WWMediaText;
import com.tencent.wework.api.model.WWMediaVideo;
import com.tencent.wework.api.model.WWSimpleRespMessage;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.IOException;

public class WWKModule extends UniModule {

    public static final String TAG = "WWKModule";
    /**
     * Created lazily by config or isAppInstalled and then reused; sendMessage needs it non-null,
     * which a successful config guarantees.
     */
    private IWWAPI iwwapi;
    /**
     * Once true, config returns early, so the appId, agentId and schema from the first successful
     * call stay in effect for this instance.
     */
    private boolean isRegistered;
    private String kAppId;
    private String kAgentId;

    /**
     * Returns false and registers nothing when appId, schema or agentId is missing or empty.
     */
    private boolean config(JSONObject options) {
        if (isRegistered) {
            return true;
        }

        String appId = options.getString("appId");
        String schema = options.getString("schema");
        String agentId = options.getString("agentId");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(schema) || TextUtils.isEmpty(agentId)) {
            isRegistered = false;
            return false;
        }

        this.kAppId = appId;
        this.kAgentId = agentId;

        // 初始化api
        if (this.iwwapi == null) {
            this.iwwapi = WWAPIFactory.createWWAPI(mUniSDKInstance.getContext());
        }

        // 将应用的schema注册到企业微信
        this.iwwapi.registerApp(schema);
        this.isRegistered = true;
        return true;
    }

    @UniJSMethod(uiThread = true)
    public void isAppInstalled(UniJSCallback callback) {
        // Creates the API without registering, so this check needs no prior config call.
        if (this.iwwapi == null) {
            this.iwwapi = WWAPIFactory.createWWAPI(mUniSDKInstance.getContext());
        }

        // With a null callback the result is dropped.
        if (callback != null) {
            if (this.iwwapi.isWWAppInstalled()) {
                callback.invoke(ResultModel.success());
            } else {
                callback.invoke(ResultModel.error());
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void share(JSONObject options, UniJSCallback callback) {
        // 参数校验
        if (options == null) {
            if (callback != null) {
                callback.invoke(ResultModel.error("Invalid options"));
            }
            return;
        }

        // 初始化注册
        if (!this.config(options)) {
            if (callback != null) {
                callback.invoke(ResultModel.error("Invalid options"));
            }
            return;
        }

        // 1: 文本, 2: 图片, 4: 视频, 其他: 链接
        int type = options.containsKey("type") ? options.getInteger("type") : 0;
        switch (type) {
            case 1:
            {
                this.shareText(options, callback);
                break;
            }
            case 2:
            {
                this.shareImage(options, callback);
                break;
            }
            case 4:
            {
                // shareVideo reads path, so a given mediaUrl becomes the path and replaces any
                // path value.
                JSONObject videoOptions = new JSONObject(options);
                if (options.containsKey("mediaUrl")) {
                    videoOptions.put("path", options.getString("mediaUrl"));
                }
                this.shareVideo(videoOptions, callback);
                break;
            }
            default:
            {
                this.shareLink(options, callback);
                break;
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void shareText(JSONObject options, UniJSCallback callback) {
        String text = options.getString("text");

        // The text check runs first, so an empty text fails without registering anything.
        if (TextUtils.isEmpty(text) || !this.config(options)) {
            if (callback != null) {
                callback.invoke(ResultModel.error("Invalid options"));
            }
            return;
        }

        WWMediaText textObj = new WWMediaText(text);

        this.sendMessage(textObj, callback);
    }

    @UniJSMethod(uiThread = true)
    public void shareImage(JSONObject options, UniJSCallback callback) {
        String href = options.getString("href");
        String title = options.getString("title");

        if (TextUtils.isEmpty(href) || !this.config(options)) {
            if (callback != null) {
                callback.invoke(ResultModel.error("Invalid options"));
            }
            return;
        }

        // The context and target directory cache/wwk-images are resolved on the calling thread
        // before the worker starts.
        Context context = this.mUniSDKInstance.getContext();
        File cacheDir = new File(context.getCacheDir(), "wwk-images");
        // The download blocks on network I/O, so it runs on a dedicated thread, and both success
        // and failure are posted back to the main looper before the callback or the API is
        // touched.
        new Thread(() -> {
            try {
                File imageFile = ImageDownloader.download(href, cacheDir);
                WWMediaImage imageObj = new WWMediaImage();
                // An empty or absent title defaults to image.
                imageObj.fileName = TextUtils.isEmpty(title) ? "image" : title;
                imageObj.filePath = imageFile.getAbsolutePath();
                this.runOnMainThread(() -> this.sendMessage(imageObj, callback));
            } catch (IOException | SecurityException e) {
                // Both exception types reach the callback as one generic error, with details only
                // in the log.
                Log.e(TAG, "Unable to download image for sharing", e);
                this.runOnMainThread(() -> {
                    if (callback != null) {
                        callback.invoke(ResultModel.error("Unable to download image"));
                    }
                });
            }
        }, "WWK-image-download").start();
    }

    private void runOnMainThread(Runnable runnable) {
        // A new Handler on the main Looper is made per call, and posted runnables run later, in
        // order, on the UI thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @UniJSMethod(uiThread = true)
    public void shareFile(JSONObject options, UniJSCallback callback) {
        String path = options.getString("path");
        String filename = options.getString("filename");

        if (TextUtils.isEmpty(path) || !this.config(options)) {
            if (callback != null) {
                callback.invoke(ResultModel.error("Invalid options"));
            }
            return;
        }

        WWMediaFile fileObj = new WWMediaFile();
        // filename defaults to file, and path is passed on as given without checking that it
        // exists.
        fileObj.fileName = TextUtils.isEmpty(filename) ? "file" : filename;
        fileObj.filePath = path;
        this.sendMessage(fileObj, callback);
    }

    @UniJSMethod(uiThread = true)
    public void shareVideo(JSONObject options, UniJSCallback callback) {
        String path = options.getString("path");
        String filename = options.getString("filename");

        if (TextUtils.isEmpty(path) || !this.config(options)) {
            if (callback != null) {
                callback.invoke(ResultModel.error("Invalid options"));
            }
            return;
        }

        WWMediaVideo videoObj = new WWMediaVideo();
        // Uses the same defaults as shareFile, with the video sent from a local path.
        videoObj.fileName = TextUtils.isEmpty(filename) ? "file" : filename;
        videoObj.filePath = path;
        this.sendMessage(videoObj, callback);
    }

    @UniJSMethod(uiThread = true)
    public void shareLink(JSONObject options, UniJSCallback callback) {
        String href = options.getString("href");
        String title = options.getString("title");
        String summary = options.getString("summary");
        String imageUrl = options.getString("imageUrl");

        if (TextUtils.isEmpty(href) || !this.config(options)) {
            if (callback != null) {
                callback.invoke(ResultModel.error("Invalid options"));
            }
            return;
        }

        WWMediaLink linkObj = new WWMediaLink();
        // thumbUrl may be null, while title and summary fall back to empty strings.
        linkObj.thumbUrl = imageUrl;
        linkObj.webpageUrl = href;
        linkObj.title = title != null ? title : "";
        linkObj.description = summary != null ? summary : "";

        this.sendMessage(linkObj, callback);
    }

    /**
     * Requires a successful config first, because it reads kAppId, kAgentId and iwwapi, which are
     * set there.
     */
    private  void sendMessage(WWMediaMessage.WWMediaObject mediaObj, UniJSCallback callback) {
        // appname等应用信息
        mediaObj.appName = AppInfoUtils.getAppName(mUniSDKInstance.getContext());
        mediaObj.appId = this.kAppId;
        mediaObj.appPkg = AppInfoUtils.getPackageName(mUniSDKInstance.getContext());
        mediaObj.agentId = this.kAgentId;

        // 发送消息
        this.iwwapi.sendMessage(mediaObj, message -> {
            // The reply arrives through this listener. Only WWSimpleRespMessage replies are passed
            // on, as errCode, errMsg and a null payload, and any other message type leaves the
            // callback uninvoked.
            if (callback == null) {
                return;
            }
            if (message instanceof WWSimpleRespMessage) {
                WWSimpleRespMessage resp = (WWSimpleRespMessage) message;
                callback.invoke(new ResultModel<>(resp.errCode, resp.errMsg, null));
            }
        });
    }
}
