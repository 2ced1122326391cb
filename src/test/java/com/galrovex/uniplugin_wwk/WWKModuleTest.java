package com.galrovex.uniplugin_wwk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.galrovex.PageCallback;
import com.galrovex.teacher.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WWKModuleTest {
    private Activity page;
    private WWKModule module;

    @Before
    public void openPage() {
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new WWKModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    private void installWeCom() {
        PackageInfo weCom = new PackageInfo();
        weCom.packageName = "com.tencent.wework";
        shadowOf(page.getPackageManager()).installPackage(weCom);
    }

    private JSONObject share(String json) throws InterruptedException {
        PageCallback callback = new PageCallback(null);
        module.share(json == null ? null : JSONObject.parseObject(json), callback);
        return (JSONObject) callback.await(20);
    }

    private static String options(String fields) {
        return "{appId:'ww1', schema:'wwauth1', agentId:'1000002'" + fields + "}";
    }

    @Test
    public void isAppInstalledAnswersWhetherWeComIsOnThePhone() throws InterruptedException {
        PageCallback missing = new PageCallback(null);
        module.isAppInstalled(missing);
        assertEquals(-1, ((JSONObject) missing.await(1)).getIntValue("code"));

        installWeCom();
        PageCallback installed = new PageCallback(null);
        module.isAppInstalled(installed);
        assertEquals(0, ((JSONObject) installed.await(1)).getIntValue("code"));
    }

    @Test
    public void sharedTextReachesWeComWithTheAppDetails() throws InterruptedException {
        installWeCom();
        assertEquals(0, share(options(", type:1, text:'你好'")).getIntValue("code"));

        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals("com.tencent.wework", sent.getPackage());
        assertEquals("WWMediaText", sent.getStringExtra("type"));
        assertEquals("你好", sent.getStringExtra("text"));
        assertEquals("wwauth1", sent.getStringExtra("schema"));
        assertEquals("ww1", sent.getStringExtra("appId"));
        assertEquals("1000002", sent.getStringExtra("agentId"));
        assertEquals(page.getPackageName(), sent.getStringExtra("appPkg"));
        assertEquals("教师", sent.getStringExtra("appName"));
    }

    @Test
    public void sharedImageIsDownloadedIntoTheCacheFirst() throws Exception {
        installWeCom();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/photo.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals(0, share(options(", type:2, title:'作业', href:'" + base + "/photo.png'")).getIntValue("code"));
            Intent sent = shadowOf(page).getNextStartedActivity();
            File file = new File(sent.getStringExtra("filePath"));
            assertEquals(new File(page.getCacheDir(), "wwk-images"), file.getParentFile());
            assertTrue(file.getName().endsWith(".png"));
            assertArrayEquals(image, Files.readAllBytes(file.toPath()));
            assertEquals("作业", sent.getStringExtra("fileName"));

            JSONObject failed = share(options(", type:2, href:'" + base + "/missing.png'"));
            assertEquals("Unable to download image", failed.getString("message"));
            assertNull(shadowOf(page).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void directShareCallsRegisterWithTheirOwnOptions() throws InterruptedException {
        installWeCom();
        PageCallback unregistered = new PageCallback(null);
        module.shareLink(JSONObject.parseObject("{href:'https://example.invalid/a'}"), unregistered);
        assertEquals("Invalid options", ((JSONObject) unregistered.await(1)).getString("message"));

        PageCallback text = new PageCallback(null);
        module.shareText(JSONObject.parseObject(options(", text:'hi'")), text);
        assertEquals(0, ((JSONObject) text.await(1)).getIntValue("code"));
        assertEquals("ww1", shadowOf(page).getNextStartedActivity().getStringExtra("appId"));
    }

    @Test
    public void videoLinkAndFileReachWeComWithTheirFields() throws InterruptedException {
        installWeCom();
        assertEquals(0, share(options(", type:4, mediaUrl:'/sdcard/a.mp4', filename:'课堂.mp4'")).getIntValue("code"));
        Intent video = shadowOf(page).getNextStartedActivity();
        assertEquals("WWMediaVideo", video.getStringExtra("type"));
        assertEquals("/sdcard/a.mp4", video.getStringExtra("filePath"));
        assertEquals("课堂.mp4", video.getStringExtra("fileName"));

        assertEquals(0, share(options(", href:'https://example.invalid/a', title:'通知', imageUrl:'https://example.invalid/t.png'"))
                .getIntValue("code"));
        Intent link = shadowOf(page).getNextStartedActivity();
        assertEquals("WWMediaLink", link.getStringExtra("type"));
        assertEquals("https://example.invalid/a", link.getStringExtra("webpageUrl"));
        assertEquals("通知", link.getStringExtra("title"));
        assertEquals("", link.getStringExtra("description"));

        PageCallback file = new PageCallback(null);
        module.shareFile(JSONObject.parseObject("{path:'/sdcard/a.pdf'}"), file);
        assertEquals(0, ((JSONObject) file.await(1)).getIntValue("code"));
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals("WWMediaFile", sent.getStringExtra("type"));
        assertEquals("file", sent.getStringExtra("fileName"));
    }

    @Test
    public void missingOptionsOrWeComAreAnsweredAsErrors() throws InterruptedException {
        assertEquals("Invalid options", share(null).getString("message"));
        assertEquals("Invalid options", share("{type:1, text:'hi'}").getString("message"));
        assertEquals("Invalid options", share(options(", type:1")).getString("message"));
        assertEquals("Invalid options", share(options(", type:4")).getString("message"));

        JSONObject notInstalled = share(options(", type:1, text:'hi'"));
        assertEquals(-1, notInstalled.getIntValue("code"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void weChatCallbackScreenTakesTheIntentAndCloses() {
        Intent fromWeChat = new Intent(Intent.ACTION_VIEW).putExtra("_wxapi_command_type", 2);
        WXEntryActivity screen = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void metaDataIsReadFromTheManifestOrDefaults() {
        Bundle metaData = new Bundle();
        metaData.putString("WWK_APP_ID", "ww1");
        shadowOf(page.getPackageManager()).getInternalMutablePackageInfo(page.getPackageName())
                .applicationInfo.metaData = metaData;

        assertEquals("ww1", MetaDataUtils.getApplicationMetaData(page, "WWK_APP_ID"));
        assertNull(MetaDataUtils.getApplicationMetaData(page, "WWK_AGENT_ID"));
        assertEquals("none", MetaDataUtils.getApplicationMetaData(page, "WWK_AGENT_ID", "none"));
        assertNull(MetaDataUtils.getActivityMetaData(page, "WWK_APP_ID"));
    }
}
