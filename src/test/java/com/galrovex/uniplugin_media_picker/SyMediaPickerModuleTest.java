/*
 * Exercises SyMediaPickerModule.chooseMedia end to end under Robolectric. A temporary DCIM folder
 * holding a generated photo and clip is opened in GalleryProvider, and the module runs on a page
 * activity. Host launches the picker, answers its permission requests and taps its grid. Each test
 * either grants album access first or leaves it denied, then reads the answer through
 * PageCallback.await. @After finishes every activity left on Host's stack.
 */
package com.galrovex.uniplugin_media_picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galrovex.Host;
import com.galrovex.PageCallback;
import com.galrovex.SampleMedia;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import phone.GalleryProvider;

@RunWith(RobolectricTestRunner.class)
public class SyMediaPickerModuleTest {
    /**
     * A new folder for each test, so the album and its files never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SyMediaPickerModule module;
    private File image;
    private File video;

    @Before
    public void openPage() throws Exception {
        File album = folder.newFolder("DCIM");
        // A 320x240 clip lasting 2 s; the first test checks that width, height and duration come
        // back.
        video = SampleMedia.video(new File(album, "clip.mp4"), 320, 240, 2);
        // A single 240x160 frame written as PNG.
        image = SampleMedia.make(new File(album, "photo.png"), "-f", "lavfi", "-i", "testsrc=size=240x160", "-frames:v", "1");
        // The grid shows the newest first: the photo, then the clip.
        assertTrue(video.setLastModified(1_700_000_000_000L) && image.setLastModified(1_700_000_100_000L));
        // Exposes the album folder to the picker as the phone's gallery.
        GalleryProvider.open(album);
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new SyMediaPickerModule();
        // The module presents the picker from this page; a later test binds the instance to the
        // Application instead.
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    @After
    public void closePicker() {
        // Finishing and then turning pops each activity, because turn destroys finishing
        // activities and removes them from the stack.
        for (Activity top = Host.top(); top != null; top = Host.top()) {
            top.finish();
            Host.turn();
        }
    }

    private static void grantAlbum() {
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    private PageCallback choose(String options) {
        PageCallback callback = new PageCallback(null);
        // parse rather than parseObject, so that [1] reaches chooseMedia as an array and can be
        // refused; null options pass null.
        module.chooseMedia(options == null ? null : JSONObject.parse(options), callback);
        return callback;
    }

    private static Activity picker() throws InterruptedException {
        // Up to 500 turns of 20 ms for the picker to reach the top; after that, whatever is on top
        // is returned.
        for (int i = 0; i < 500 && !(Host.top() instanceof MediaPickerActivity); i++) Host.turn();
        return Host.top();
    }

    private static void pick(int... cells) throws InterruptedException {
        Activity picker = picker();
        // Retries up to 1000 times while the grid is still loading, since Host.pick taps nothing
        // until every requested cell exists.
        for (int i = 0; i < 1000 && !Host.pick(picker, cells); i++) {
            Host.turn();
            Thread.sleep(10);
        }
    }

    @Test
    public void pickedPhotoAndVideoAreCopiedWithTheirSizesAndACover() throws Exception {
        grantAlbum();
        // maxCount 2 allows both taps.
        PageCallback callback = choose("{maxCount: 2}");
        pick(0, 1);
        JSONObject result = (JSONObject) callback.await(60);
        // Success is code 1 with tempFiles here, unlike the video plug-in's 0.
        assertEquals(1, result.getIntValue("code"));
        JSONArray files = result.getJSONArray("tempFiles");
        assertEquals(2, files.size());

        // The first file is the photo: its copy is byte for byte the same, and its size and pixel
        // size match the original.
        JSONObject photo = files.getJSONObject(0);
        assertEquals("image", photo.getString("fileType"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(photo.getString("tempFilePath")).toPath()));
        assertEquals(image.length(), photo.getLongValue("size"));
        assertEquals(240, photo.getIntValue("width"));
        assertEquals(160, photo.getIntValue("height"));

        JSONObject clip = files.getJSONObject(1);
        assertEquals("video", clip.getString("fileType"));
        // The path of the clip's copy must end in 2.mp4.
        assertTrue(clip.getString("tempFilePath").endsWith("2.mp4"));
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(clip.getString("tempFilePath")).toPath()));
        assertEquals(320, clip.getIntValue("width"));
        assertEquals(240, clip.getIntValue("height"));
        // Duration is given in seconds and must be within 0.1 of the 2 s clip.
        assertEquals(2.0, clip.getDoubleValue("duration"), 0.1);
        // The cover file must exist and is checked by its first two bytes.
        byte[] cover = Files.readAllBytes(new File(clip.getString("thumbTempFilePath")).toPath());
        assertEquals((byte) 0xFF, cover[0]);
        assertEquals((byte) 0xD8, cover[1]);
    }

    @Test
    public void invalidOptionsBusyAndNoActivityAreRefused() throws Exception {
        // maxCount 0, a fractional maxCount and options that are not an object all answer
        // INVALID_OPTIONS within one second.
        assertEquals("INVALID_OPTIONS", ((JSONObject) choose("{maxCount: 0}").await(1)).getString("errorCode"));
        assertEquals("INVALID_OPTIONS", ((JSONObject) choose("{maxCount: 1.5}").await(1)).getString("errorCode"));
        assertEquals("INVALID_OPTIONS", ((JSONObject) choose("[1]").await(1)).getString("errorCode"));

        // Bound to the Application, the instance has no activity to present from, and the call
        // answers PRESENTATION_UNAVAILABLE.
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        assertEquals("PRESENTATION_UNAVAILABLE", ((JSONObject) choose(null).await(1)).getString("errorCode"));
    }

    @Test
    public void backOutCancelsAndASecondCallMeanwhileIsBusy() throws Exception {
        grantAlbum();
        PageCallback first = choose(null);
        // While the first call's picker is opening, a second call is refused at once.
        assertEquals("BUSY", ((JSONObject) choose(null).await(1)).getString("errorCode"));
        Activity picker = picker();
        // Back is retried on each turn until the grid shows.
        for (int i = 0; i < 1000 && !Host.back(picker); i++) Host.turn();
        JSONObject result = (JSONObject) first.await(30);
        // Backing out answers code 0 with the message cancel, not an error.
        assertEquals(0, result.getIntValue("code"));
        assertEquals("cancel", result.getString("message"));
    }

    @Test
    public void deniedAlbumAccessIsReported() throws Exception {
        // Nothing is granted, so Host answers the permission request as denied.
        JSONObject result = (JSONObject) choose(null).await(30);
        assertEquals(-1, result.getIntValue("code"));
        assertEquals("PHOTO_PERMISSION_DENIED", result.getString("errorCode"));
        assertEquals("未获得相册访问权限", result.getString("message"));
    }

    @Test
    public void limitTipAndFailedExportWhoseRetryExportsIntoANewFolder() throws Exception {
        grantAlbum();
        byte[] bytes = Files.readAllBytes(image.toPath());
        // Emptying the photo makes its export fail, which brings up the retry dialog.
        Files.write(image.toPath(), new byte[0]);
        PageCallback callback = choose("{maxCount: 1}");
        // Two taps with maxCount 1: the second tap is refused with the limit toast.
        pick(0, 1);
        assertEquals("最多只能选择1个文件", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = null;
        // Waits up to 1000 turns for the failure dialog to appear.
        for (int i = 0; i < 1000 && dialog == null; i++) {
            Host.turn();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog) dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        File exports = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sy-media-picker");
        // The failed export leaves nothing behind in the exports folder.
        assertEquals(0, exports.list().length);

        // Restoring the bytes before the retry lets the second export succeed.
        Files.write(image.toPath(), bytes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject result = (JSONObject) callback.await(60);
        assertEquals(1, result.getIntValue("code"));
        File copy = new File(result.getJSONArray("tempFiles").getJSONObject(0).getString("tempFilePath"));
        // The copy sits one folder below exports; since exports was empty after the failure, that
        // folder is a new one.
        assertEquals(exports, copy.getParentFile().getParentFile());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }
}
