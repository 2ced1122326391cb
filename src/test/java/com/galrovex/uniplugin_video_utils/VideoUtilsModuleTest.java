/*
 * Runs VideoUtilsModule's page methods against real FFmpegKit sessions on generated clips. It
 * checks their answers, their output files and the shared cache folder under the page's files
 * directory. call invokes a method that takes a JSONObject and a UniJSCallback through reflection
 * and waits up to 30 s for its final answer. compressVideo, which also takes log and progress
 * callbacks, is driven directly. Media properties are read back with ffprobe through firstStream.
 */
package com.galrovex.uniplugin_video_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.galrovex.PageCallback;
import com.galrovex.SampleMedia;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilsModuleTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoUtilsModule module;
    private File cache;

    @Before
    public void openPage() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        module = new VideoUtilsModule();
        module.mUniSDKInstance = new UniSDKInstance(page);
        // Where VideoUtils puts both compress outputs and frame images for this page.
        cache = new File(page.getFilesDir(), "_doc/video_thumbs");
    }

    private static JSONObject options(String json) {
        return JSONObject.parseObject(json);
    }

    /**
     * The properties of stream 0 as a fastjson object, such as codec_name, width and height.
     */
    private static JSONObject firstStream(File file) {
        return JSONObject.parseObject(FFprobeKit.getMediaInformation(file.getPath()).getMediaInformation()
                .getStreams().get(0).getAllProperties().toString());
    }

    /**
     * Counts the answers whose field equals value; calling equals on value means an answer without
     * the field counts as no match.
     */
    private static int count(List<Object> answers, String field, Object value) {
        return (int) answers.stream().filter(answer -> value.equals(((JSONObject) answer).get(field))).count();
    }

    private JSONObject call(String method, String json) throws Exception {
        PageCallback callback = new PageCallback(null);
        // The method is looked up by its exact two-parameter signature, so only methods of that
        // shape can be called this way.
        VideoUtilsModule.class.getMethod(method, JSONObject.class, io.dcloud.feature.uniapp.bridge.UniJSCallback.class)
                .invoke(module, options(json), callback);
        return (JSONObject) callback.await(30);
    }

    @Test
    public void compressWritesASmallerPlayableFileAndReportsProgress() throws Exception {
        File source = SampleMedia.video(folder.newFile("source.mp4"), 320, 240, 2);
        PageCallback done = new PageCallback(null);
        PageCallback logs = new PageCallback(null);
        PageCallback progress = new PageCallback(null);
        long started = System.currentTimeMillis();
        // Only the width is given, and the output is expected at 160x120 from the 320x240 source.
        module.compressVideo(options("{filePath:'" + source + "', targetWidth:160, debug:true}"), done, logs, progress);

        JSONObject result = (JSONObject) done.await(60);
        long elapsed = System.currentTimeMillis() - started;
        // Code 0 marks success, per VideoCompressEnum.
        assertEquals(0, result.getIntValue("code"));
        assertEquals("success", result.getString("message"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("COMPLETED", data.getString("state"));
        assertEquals(0, data.getIntValue("returnCode"));
        File output = new File(data.getString("compressPath"));
        assertEquals(cache, output.getParentFile());
        assertEquals(output.length(), data.getLongValue("fileSize"));
        // The output must be non-empty and smaller than the mpeg4 source.
        assertTrue(output.length() > 0 && output.length() < source.length());
        JSONObject stream = firstStream(output);
        assertEquals("h264", stream.getString("codec_name"));
        assertEquals(160, stream.getIntValue("width"));
        assertEquals(120, stream.getIntValue("height"));

        // Every progress answer carries code 2, at least one of them reaches 100, and there is
        // more than one.
        assertEquals(progress.answers.size(), count(progress.answers, "code", 2));
        assertTrue(count(progress.answers, "data", 100) > 0);
        assertTrue(progress.answers.size() > 1);
        // Log lines reach the page at most once in two seconds.
        assertFalse(logs.answers.isEmpty());
        assertEquals(logs.answers.size(), count(logs.answers, "code", 3));
        // With an elapsed time of 5000 ms, at most 1 + 5000 / 2000 = 3 log answers are allowed.
        assertTrue(logs.answers.size() <= 1 + elapsed / 2000);
    }

    @Test
    public void aFailingCompressAnswersError() throws Exception {
        // An empty file named .mp4 makes ffmpeg fail.
        File notAVideo = folder.newFile("notes.mp4");
        PageCallback done = new PageCallback(null);
        module.compressVideo(options("{filePath:'" + notAVideo + "'}"), done, null, null);
        JSONObject result = (JSONObject) done.await(30);
        assertEquals(-1, result.getIntValue("code"));
        assertEquals("error", result.getString("message"));
        // data still holds the failed session's non-zero return code.
        assertTrue(result.getJSONObject("data").getIntValue("returnCode") != 0);

        PageCallback empty = new PageCallback(null);
        module.compressVideo(options("{}"), empty, null, null);
        // A missing filePath is refused within a second.
        assertEquals("filePath cannot empty", ((JSONObject) empty.await(1)).getString("message"));
    }

    @Test
    public void cancelStopsTheRunningCompressOnlyForItsSessionId() throws Exception {
        File source = SampleMedia.video(folder.newFile("long.mp4"), 640, 480, 20);
        // Cancelling while nothing runs answers at once.
        assertEquals("current has not compress task", call("cancelCompress", "{sessionId:'1'}").getString("message"));

        // A -version session shows the current session id; the compress started next is expected
        // to get the following id.
        long sessionId = FFmpegKit.executeAsync("-version", null).getSessionId() + 1;
        PageCallback done = new PageCallback(null);
        // veryslow keeps the 20 s clip compressing long enough for the cancels below.
        module.compressVideo(options("{filePath:'" + source + "', preset:'veryslow'}"), done, null, null);
        PageCallback second = new PageCallback(null);
        module.compressVideo(options("{filePath:'" + source + "'}"), second, null, null);
        // A second compress is refused while the first one runs.
        assertEquals("another video is compressing", ((JSONObject) second.await(1)).getString("message"));

        assertEquals("the sessionId cannot empty", call("cancelCompress", "{}").getString("message"));
        assertEquals("the sessionId is not a number", call("cancelCompress", "{sessionId:'x'}").getString("message"));
        assertEquals("sessionId not match current compress task",
                call("cancelCompress", "{sessionId:'" + (sessionId + 100) + "'}").getString("message"));
        // None of the refused cancels ended the running compress.
        assertFalse(done.isInvoked());

        // A matching id answers code 1, the value of VideoCompressEnum.CANCEL; the compress then
        // answers cancel with return code 255.
        assertEquals(1, call("cancelCompress", "{sessionId:'" + sessionId + "'}").getIntValue("code"));
        JSONObject result = (JSONObject) done.await(30);
        assertEquals("cancel", result.getString("message"));
        assertEquals(255, result.getJSONObject("data").getIntValue("returnCode"));
    }

    @Test
    public void firstFrameIsWrittenAtTheAskedSize() throws Exception {
        File source = SampleMedia.video(folder.newFile("clip.mp4"), 320, 240, 2);
        // 80x60 at 1000 ms, named cover; the answer's data is the written path.
        JSONObject result = call("getVideoFirstFrame",
                "{filePath:'" + source + "', timeMs:1000, filename:'cover', targetWidth:80, targetHeight:60}");
        assertEquals(0, result.getIntValue("code"));
        File frame = new File(cache, "cover.jpg");
        assertEquals(frame.getPath(), result.getString("data"));
        JSONObject image = firstStream(frame);
        assertEquals(80, image.getIntValue("width"));
        assertEquals(60, image.getIntValue("height"));

        // A name with a single quote checks that the command keeps the path as one argument;
        // double quotes carry it inside the JSON.
        File given = new File(folder.getRoot(), "it's here.png");
        assertEquals(given.getPath(), call("getVideoFirstFrame",
                "{filePath:'" + source + "', outputPath:\"" + given + "\"}").getString("data"));
        // Without a target size the frame keeps the source width of 320.
        assertEquals(320, firstStream(given).getIntValue("width"));

        assertEquals("video path cannot empty", call("getVideoFirstFrame", "{}").getString("message"));
        // An empty file fails the extraction with code -1.
        assertEquals(-1, call("getVideoFirstFrame", "{filePath:'" + folder.newFile("none.mp4") + "'}").getIntValue("code"));
    }

    @Test
    public void infoAnswersTheVideoStreamProperties() throws Exception {
        // A clip with one video stream and one audio stream; the answer must describe the video
        // stream.
        File source = SampleMedia.make(folder.newFile("info.mp4"), "-f", "lavfi", "-i", "testsrc=size=320x240:duration=1",
                "-f", "lavfi", "-i", "sine=duration=1", "-c:v", "mpeg4", "-c:a", "aac");
        PageCallback success = new PageCallback(null);
        module.getVideoInfo(options("{src:'" + source + "'}"), success, null);
        JSONObject data = ((JSONObject) success.await(30)).getJSONObject("data");
        assertEquals(320, data.getIntValue("width"));
        assertEquals(240, data.getIntValue("height"));
        assertEquals("video", data.getString("codec_type"));
        assertEquals("mpeg4", data.getString("codec_name"));

        for (String json : new String[]{"{}", "{src:'" + folder.newFile("empty.mp4") + "'}"}) {
            PageCallback failed = new PageCallback(null);
            PageCallback callback = new PageCallback(null);
            // For a missing src and for an empty file alike, both callbacks must receive identical
            // answers.
            module.getVideoInfo(options(json), failed, callback);
            assertEquals(-1, ((JSONObject) failed.await(30)).getIntValue("code"));
            assertEquals(failed.answers, callback.answers);
        }
    }

    @Test
    public void clearingAndDestroyRemoveTheCacheAndCancelTheCompress() throws Exception {
        File source = SampleMedia.video(folder.newFile("cached.mp4"), 640, 480, 20);
        assertEquals(0, call("getVideoFirstFrame", "{filePath:'" + source + "', filename:'a'}").getIntValue("code"));
        assertTrue(new File(cache, "a.jpg").exists());
        // Clearing deletes the whole cache folder, not only the files inside it.
        module.clearCachedVideoThumbs();
        assertFalse(cache.exists());

        PageCallback done = new PageCallback(null);
        module.compressVideo(options("{filePath:'" + source + "', preset:'veryslow'}"), done, null, null);
        // Starting a compress creates the cache folder again for its output.
        assertTrue(cache.exists());
        // destroy cancels the running compress, which answers cancel, and removes the cache
        // folder.
        module.destroy();
        assertEquals("cancel", ((JSONObject) done.await(30)).getString("message"));
        assertFalse(cache.exists());
    }
}
