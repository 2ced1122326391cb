/*
 * Checks that the picker's app-start hook removes earlier export batches from the cache's
 * sy-media-picker folder. The test waits for an empty task on MediaExports.IO before it asserts
 * that the folder is empty.
 */
package com.galrovex.uniplugin_media_picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SyMediaPickerProxyTest {
    @Test
    public void appStartRemovesExportsLeftFromBefore() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        File exports = new File(application.getCacheDir(), "sy-media-picker");
        File old = new File(exports, "old-batch");
        // A leftover batch folder holding one file.
        assertTrue(old.mkdirs() && new File(old, "1.jpg").createNewFile());

        new SyMediaPickerProxy().onCreate(application);
        // Blocks until the empty task has run on MediaExports.IO.
        MediaExports.IO.submit(() -> { }).get();
        assertEquals(0, exports.list().length);
    }
}
