/*
 * Hosts a PictureSelector gallery for one pending request and reports a result when the activity
 * is destroyed. onCreate looks up the request by the id in the launching intent and builds a
 * container with a hidden progress label. It then either opens the picker or first asks for
 * read-media permissions. A confirmed selection is copied into MediaExports.Source objects and
 * exported on the shared IO thread; success stores a success result and finishes, while failure
 * offers retry, reselect or cancel. onDestroy sets closed, frees the selector config if the picker
 * still holds it, and passes result to SyMediaPickerModule.complete.
 */
package com.galrovex.uniplugin_media_picker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectLimitType;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnPermissionsInterceptListener;
import com.luck.picture.lib.interfaces.OnRequestPermissionListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.style.AlbumWindowStyle;
import com.luck.picture.lib.style.BottomNavBarStyle;
import com.luck.picture.lib.style.PictureSelectorStyle;
import com.luck.picture.lib.style.SelectMainStyle;
import com.luck.picture.lib.style.TitleBarStyle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaPickerActivity extends AppCompatActivity {
    private static final String TAG = "SyMediaPicker";
    private static final int READ_ALBUM_REQUEST = 101;

    /**
     * Null after recreation from saved state or when findRequest finds nothing, which makes
     * onCreate finish at once.
     */
    private SyMediaPickerModule.Request request;
    /**
     * Stays null for a cancel or an empty pick; whatever it holds at destroy time is what
     * onDestroy hands to complete.
     */
    private JSONObject result;
    private View exportStatus;
    /**
     * True from launch until PictureSelector reports a result or a cancel, telling onDestroy
     * whether it must tear down the selector's shared config.
     */
    private boolean ownsSelectorConfig;
    /**
     * Volatile because the export worker thread polls it as the cancel flag and reads it again
     * before reporting an error.
     */
    private volatile boolean closed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Saved state is ignored; a recreated activity has no request and finishes
        super.onCreate(null);
        // A missing REQUEST_ID extra defaults to 0 and is passed to findRequest as is.
        if (savedInstanceState == null) {
            request = SyMediaPickerModule.findRequest(
                getIntent().getIntExtra(
                    SyMediaPickerModule.REQUEST_ID,
                    0
                )
            );
        }
        if (request == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        // The root takes PictureSelector's fragment_container id because buildLaunch places the
        // picker fragment into the view with that id.
        root.setId(com.luck.picture.lib.R.id.fragment_container);
        TextView status = new TextView(this);
        status.setText(R.string.sy_media_picker_exporting);
        status.setTextColor(Color.WHITE);
        status.setVisibility(View.GONE);
        root.addView(status, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ));
        exportStatus = status;
        setContentView(root);

        // Holding any one read permission is enough; otherwise the runtime request is answered in
        // onRequestPermissionsResult.
        if (canReadAlbum()) showPicker();
        else {
            try {
                requestPermissions(readPermissions(), READ_ALBUM_REQUEST);
            } catch (RuntimeException error) {
                Log.w(TAG, "Could not request media permissions", error);
                fail(
                    "PRESENTATION_UNAVAILABLE",
                    R.string.sy_media_picker_unavailable
                );
            }
        }
    }

    /**
     * A permission set is used only when both the device API level and targetSdkVersion reach it.
     * For example, an app targeting 33 on an API 34 device gets only READ_MEDIA_IMAGES and
     * READ_MEDIA_VIDEO. Anything below 33 on either side falls back to READ_EXTERNAL_STORAGE.
     */
    private String[] readPermissions() {
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ) {
            return new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            };
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && targetSdkVersion >= Build.VERSION_CODES.TIRAMISU
        ) {
            return new String[]{
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            };
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * True if any single permission is granted, so on API 34 a user who allowed only selected
     * photos through READ_MEDIA_VISUAL_USER_SELECTED still gets the picker.
     */
    private boolean canReadAlbum() {
        for (String permission : readPermissions()) {
            if (
                checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED
            ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        @NonNull String[] permissions,
        @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == READ_ALBUM_REQUEST) {
            // Skipped once the activity is finishing, so a dying activity neither opens the picker
            // nor overwrites its result.
            if (!isFinishing()) {
                if (canReadAlbum()) showPicker();
                else fail(
                    "PHOTO_PERMISSION_DENIED",
                    R.string.sy_media_picker_permission_denied
                );
            }
        }
    }

    /**
     * Opens a multi-select gallery of images and videos in the fragment container, with the camera
     * tile off. The reselect button also calls it, so it first hides the export label.
     */
    private void showPicker() {
        exportStatus.setVisibility(View.GONE);
        try {
            // The same count caps total selections and video selections, and fills in the limit
            // toast.
            int maxCount = request.maxCount;
            // Set before launching, so a destroy during or after a failed launch still frees the
            // selector's config.
            ownsSelectorConfig = true;
            PictureSelector.create(this)
                .openGallery(SelectMimeType.ofAll())
                .setImageEngine(new GlideImageEngine())
                .setSelectorUIStyle(pickerStyle())
                .setImageSpanCount(4)
                .setSelectionMode(
                    SelectModeConfig.MULTIPLE
                )
                .isWithSelectVideoImage(true)
                .setMaxSelectNum(maxCount)
                .setMaxVideoSelectNum(maxCount)
                .isDisplayCamera(false)
                .isGif(true)
                .isWebp(true)
                .isBmp(true)
                .setSelectLimitTipsListener((
                    context,
                    media,
                    config,
                    limitType
                ) -> {
                    // Only the maximum-count limits show the custom tip
                    if (
                        limitType != SelectLimitType.SELECT_MAX_SELECT_LIMIT
                            && limitType != SelectLimitType.SELECT_MAX_VIDEO_SELECT_LIMIT
                    ) {
                        // Returning false leaves other limit types to PictureSelector's own
                        // handling; returning true below marks the tip as already shown.
                        return false;
                    }
                    Toast.makeText(
                        context,
                        getString(R.string.sy_media_picker_limit, maxCount),
                        Toast.LENGTH_SHORT
                    ).show();
                    return true;
                })
                .setPermissionsInterceptListener(new OnPermissionsInterceptListener() {
                    @Override
                    public void requestPermission(
                        Fragment fragment,
                        String[] permissions,
                        OnRequestPermissionListener listener
                    ) {
                        // Does not prompt again; it reports the current grant state, since
                        // permissions were settled before the picker opened.
                        listener.onCall(permissions, canReadAlbum());
                    }

                    @Override
                    public boolean hasPermissions(
                        Fragment fragment,
                        String[] permissions
                    ) {
                        return canReadAlbum();
                    }
                })
                .setPermissionDeniedListener((
                    fragment,
                    permissions,
                    requestCode,
                    listener
                ) -> fail(
                    "PHOTO_PERMISSION_DENIED",
                    R.string.sy_media_picker_permission_denied
                ))
                .buildLaunch(com.luck.picture.lib.R.id.fragment_container, new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> selected) {
                        // Cleared once the selector reports back, so onDestroy leaves
                        // SelectorProviders alone.
                        ownsSelectorConfig = false;
                        ArrayList<MediaExports.Source> sources =
                            new ArrayList<>(selected.size());
                        for (LocalMedia media : selected) {
                            sources.add(new MediaExports.Source(media));
                        }
                        // Posting defers the export to a later pass of the UI loop, and the
                        // finishing check drops it if the activity closed in the meantime.
                        exportStatus.post(() -> {
                            if (!isFinishing()) export(sources);
                        });
                    }

                    @Override
                    public void onCancel() {
                        ownsSelectorConfig = false;
                        finish();
                    }
                });
        } catch (RuntimeException error) {
            Log.w(TAG, "Could not initialize PictureSelector", error);
            fail(
                "PRESENTATION_UNAVAILABLE",
                R.string.sy_media_picker_unavailable
            );
        }
    }

    /**
     * An empty selection finishes with no result. Otherwise it shows the progress label and runs
     * MediaExports.export on the IO thread, passing the application context for cache and content
     * access. It posts the outcome back to the UI thread.
     */
    private void export(List<MediaExports.Source> sources) {
        if (sources.isEmpty()) {
            finish();
            return;
        }
        exportStatus.setVisibility(View.VISIBLE);
        Context applicationContext = getApplicationContext();
        MediaExports.IO.execute(() -> {
            try {
                // The cancel flag reads closed, so destroying the activity stops the copy at its
                // next check, and export deletes the partial batch.
                MediaExports.Batch batch = MediaExports.export(
                    applicationContext,
                    sources,
                    () -> closed
                );
                runOnUiThread(() -> {
                    // The activity closed after the copy finished but before this ran, so no one
                    // will receive the files; the batch is deleted on the IO thread instead.
                    if (closed || isFinishing()) {
                        MediaExports.IO.execute(() ->
                            MediaExports.deleteBatch(batch.directory)
                        );
                        return;
                    }
                    // Result code 1 with "success" and the exported file entries; onDestroy
                    // delivers it.
                    result = SyMediaPickerModule.result(
                        1,
                        "success",
                        batch.files
                    );
                    finish();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError error) {
                // After close, the error is normally the cancellation InterruptedIOException, so
                // it is dropped without logging or a dialog.
                if (closed) return;
                Log.w(TAG, "Could not export selected media", error);
                runOnUiThread(() -> showExportError(sources));
            }
        });
    }

    /**
     * Offers Retry, which exports the same sources again, or Reselect, which reopens the picker;
     * cancelling the dialog finishes with no result. Nothing is shown if the activity has already
     * closed.
     */
    private void showExportError(List<MediaExports.Source> sources) {
        if (closed || isFinishing()) return;
        exportStatus.setVisibility(View.GONE);
        new AlertDialog.Builder(this)
            .setMessage(R.string.sy_media_picker_export_failed)
            .setPositiveButton(
                R.string.sy_media_picker_retry,
                (dialog, which) -> export(sources)
            )
            .setNegativeButton(
                R.string.sy_media_picker_reselect,
                (dialog, which) -> showPicker()
            )
            .setOnCancelListener(dialog -> finish())
            .show();
    }

    /**
     * Stores an error result with the given code and localized message, then finishes so that
     * onDestroy delivers it.
     */
    private void fail(String code, int messageId) {
        result = SyMediaPickerModule.error(code, getString(messageId));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Set first, so a running export sees the cancel flag as soon as teardown begins.
        closed = true;
        super.onDestroy();
        // Destroys PictureSelector's shared config only while this activity's picker still holds
        // it.
        if (ownsSelectorConfig) SelectorProviders.getInstance().destroy();
        // Runs on every destroy, including the early finish with a null request and a cancel with
        // a null result.
        SyMediaPickerModule.complete(request, result);
    }

    /**
     * Builds a dark theme: the surface color for bars and album rows, the background color for
     * lists and preview, white for active text, and the disabled color for inactive preview and
     * complete labels.
     */
    private PictureSelectorStyle pickerStyle() {
        int surface = getColor(R.color.sy_media_picker_surface);
        int background = getColor(R.color.sy_media_picker_background);
        int disabled = getColor(R.color.sy_media_picker_disabled);

        TitleBarStyle titleBarStyle = new TitleBarStyle();
        titleBarStyle.setTitleBackgroundColor(surface);
        titleBarStyle.setPreviewTitleBackgroundColor(surface);
        titleBarStyle.setTitleTextColor(Color.WHITE);
        titleBarStyle.setTitleCancelTextColor(Color.WHITE);

        BottomNavBarStyle bottomNavBarStyle = new BottomNavBarStyle();
        bottomNavBarStyle.setBottomNarBarBackgroundColor(surface);
        bottomNavBarStyle.setBottomPreviewNarBarBackgroundColor(surface);
        bottomNavBarStyle.setBottomPreviewNormalTextColor(disabled);
        bottomNavBarStyle.setBottomPreviewSelectTextColor(Color.WHITE);
        bottomNavBarStyle.setCompleteCountTips(false);

        SelectMainStyle selectMainStyle = new SelectMainStyle();
        selectMainStyle.setStatusBarColor(surface);
        selectMainStyle.setNavigationBarColor(surface);
        selectMainStyle.setMainListBackgroundColor(background);
        selectMainStyle.setPreviewBackgroundColor(background);
        // Numbered check marks show selection order in both the grid and the preview.
        selectMainStyle.setSelectNumberStyle(true);
        selectMainStyle.setPreviewSelectNumberStyle(true);
        selectMainStyle.setSelectBackground(R.drawable.sy_media_picker_check);
        selectMainStyle.setPreviewSelectBackground(
            R.drawable.sy_media_picker_check
        );
        selectMainStyle.setAdapterSelectTextColor(Color.WHITE);
        selectMainStyle.setSelectNormalText(
            R.string.sy_media_picker_complete
        );
        selectMainStyle.setSelectNormalTextColor(disabled);
        selectMainStyle.setSelectText(
            R.string.sy_media_picker_complete_count
        );
        selectMainStyle.setSelectTextColor(Color.WHITE);
        selectMainStyle.setSelectBackgroundResources(
            R.drawable.sy_media_picker_complete
        );

        AlbumWindowStyle albumWindowStyle = new AlbumWindowStyle();
        // This setter takes a resource id rather than a color int, so the R.color id is passed
        // directly.
        albumWindowStyle.setAlbumAdapterItemBackground(
            R.color.sy_media_picker_surface
        );
        albumWindowStyle.setAlbumAdapterItemTitleColor(Color.WHITE);

        PictureSelectorStyle style = new PictureSelectorStyle();
        style.setTitleBarStyle(titleBarStyle);
        style.setBottomBarStyle(bottomNavBarStyle);
        style.setSelectMainStyle(selectMainStyle);
        style.setAlbumWindowStyle(albumWindowStyle);
        return style;
    }
}
