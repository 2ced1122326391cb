/*
 * Uni-app hook that calls MediaExports.scheduleStartupCleanup with the Application when the main
 * process is created; creating a sub-process does nothing.
 */
package com.galrovex.uniplugin_media_picker;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class SyMediaPickerProxy implements UniAppHookProxy {
    @Override
    public void onCreate(Application application) {
        MediaExports.scheduleStartupCleanup(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
    }
}
