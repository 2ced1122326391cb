// Stand-in for the WeCom (com.tencent.wework) SDK, which no registry serves; the WeCom app itself is the host it talks to.
package com.tencent.wework.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.wework.api.model.WWMediaMessage;
import com.tencent.wework.api.model.WWSimpleRespMessage;

import java.lang.reflect.Field;

class WWAPIImpl implements IWWAPI {
    static final String WEWORK_PACKAGE = "com.tencent.wework";

    private final Context context;
    private String schema;

    WWAPIImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean registerApp(String schema) {
        this.schema = schema;
        return true;
    }

    @Override
    public boolean isWWAppInstalled() {
        try {
            context.getPackageManager().getPackageInfo(WEWORK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException error) {
            return false;
        }
    }

    /**
     * Sends an intent to the WeCom package that carries the schema, the message type and every field of the
     * message that is set.
     */
    @Override
    public boolean sendMessage(WWMediaMessage.WWMediaObject message, IWWAPIEventHandler handler) {
        WWSimpleRespMessage response = new WWSimpleRespMessage();
        if (!isWWAppInstalled()) {
            response.errCode = -1;
            response.errMsg = "WeCom is not installed";
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setPackage(WEWORK_PACKAGE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("schema", schema)
                    .putExtra("type", message.getClass().getSimpleName());
            try {
                for (Field field : message.getClass().getFields()) {
                    Object value = field.get(message);
                    if (value != null) intent.putExtra(field.getName(), value.toString());
                }
                context.startActivity(intent);
                response.errCode = 0;
                response.errMsg = "ok";
            } catch (ActivityNotFoundException | SecurityException | IllegalAccessException error) {
                response.errCode = -2;
                response.errMsg = "WeCom could not take the message";
            }
        }
        if (handler != null) handler.handleResp(response);
        return response.errCode == 0;
    }
}
