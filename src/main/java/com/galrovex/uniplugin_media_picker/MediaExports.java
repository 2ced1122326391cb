/*
 * Copies picked media into a fresh cache subdirectory on a single background thread and describes
 * each copy as a JSON object. export creates a randomly named batch directory and copies each
 * Source in order as 1.ext, 2.ext and so on, adding a JPEG cover for each video. It returns a
 * Batch that owns the directory; on failure or cancellation the directory is deleted before the
 * exception propagates. The shared single-thread IO executor runs exports, the one-time startup
 * cleanup and later batch deletions one at a time in submission order. Cancellation is polled
 * through a BooleanSupplier between sources and between buffer writes.
 */
package com.galrovex.uniplugin_media_picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class MediaExports {
    private static final String TAG = "SyMediaPicker";
    private static final String CACHE_DIRECTORY = "sy-media-picker";
    private static final int COVER_MAX_SIDE = 1280;
    /**
     * Single worker thread shared by exports and deletions; tasks run one at a time in submission
     * order, so a queued deletion never overlaps a running export.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Guarded by the class lock through the synchronized method, so the cleanup is queued at most
     * once while this class is loaded.
     */
    private static boolean cleanupScheduled;

    /**
     * Deletes every leftover entry under the cache root on the IO thread, so the caller does not
     * block. Only the first call queues work; later calls return at once.
     */
    static synchronized void scheduleStartupCleanup(Context context) {
        if (cleanupScheduled) {
            return;
        }
        cleanupScheduled = true;
        IO.execute(() -> {
            try {
                File root = new File(context.getCacheDir(), CACHE_DIRECTORY);
                File[] batches = root.listFiles();
                // listFiles returns null when the root does not exist yet or cannot be read, so
                // there is nothing to clear.
                if (batches == null) {
                    return;
                }
                for (File batch : batches) {
                    deleteBatch(batch);
                }
            } catch (RuntimeException error) {
                Log.w(TAG, "Could not clear old media picker exports", error);
            }
        });
    }

    /**
     * Returns a Batch whose files list holds one JSON entry per source, in source order; an empty
     * source list yields an empty batch directory. Throws IOException, or InterruptedIOException
     * on cancellation, after deleting whatever was written.
     */
    static Batch export(
        Context context,
        List<Source> sources,
        BooleanSupplier isCancelled
    ) throws IOException {
        // A random UUID name keeps this batch from colliding with leftover or concurrent batches.
        File directory = new File(
            new File(context.getCacheDir(), CACHE_DIRECTORY),
            UUID.randomUUID().toString()
        );
        // mkdirs also returns false if the directory already exists, and that case is treated as a
        // failure too.
        if (!directory.mkdirs()) {
            throw new IOException("Could not create media export directory");
        }

        ArrayList<JSONObject> files = new ArrayList<>(sources.size());
        try {
            for (Source source : sources) {
                checkCancelled(isCancelled);
                // files.size() + 1 gives 1-based sequence numbers; for example, the third source
                // is written as 3.jpg, plus 3-cover.jpg if it is a video.
                files.add(exportFile(
                    context,
                    source,
                    directory,
                    files.size() + 1,
                    isCancelled
                ));
            }
            // A final check, so that a cancellation arriving after the last file still discards
            // the batch instead of returning it.
            checkCancelled(isCancelled);
            Batch batch = new Batch(directory, files);
            // Clearing the local hands ownership of the directory to the Batch, so the finally
            // block deletes it only when an exception kept this line from running.
            directory = null;
            return batch;
        } finally {
            if (directory != null) {
                deleteBatch(directory);
            }
        }
    }

    /**
     * Streams one source into directory as sequence plus extension and returns its JSON
     * description: fileType, tempFilePath, size, width, height, duration, and thumbTempFilePath
     * for videos. A partly written file is not removed here; export deletes the whole directory.
     */
    private static JSONObject exportFile(
        Context context,
        Source source,
        File directory,
        int sequence,
        BooleanSupplier isCancelled
    ) throws IOException {
        boolean isVideo = source.mimeType.startsWith("video/");
        if (!isVideo && !source.mimeType.startsWith("image/")) {
            throw new IOException("Unsupported media type");
        }

        File target = new File(directory, sequence + extension(source));
        try (
            InputStream input = openSource(context, source.path);
            FileOutputStream output = new FileOutputStream(target)
        ) {
            byte[] buffer = new byte[65536];
            int count;
            // Cancellation is checked after each 64 KiB read, so a large video stops within one
            // buffer of the flag being set.
            while ((count = input.read(buffer)) != -1) {
                checkCancelled(isCancelled);
                output.write(buffer, 0, count);
            }
        }
        // An empty copy fails the whole batch, not just this entry.
        if (target.length() == 0L) {
            throw new IOException("Selected file is empty");
        }

        JSONObject value = new JSONObject();
        value.put("fileType", isVideo ? "video" : "image");
        value.put("tempFilePath", target.getAbsolutePath());
        value.put("size", target.length());
        // Width and height start from the picker's values; for videos, writeVideoCover may replace
        // them with rotation-corrected metadata.
        value.put("width", source.width);
        value.put("height", source.height);
        // Duration is given in seconds as a double, so 12500 ms becomes 12.5; images get 0.
        value.put("duration", isVideo ? source.durationMs / 1000.0 : 0d);
        if (isVideo) {
            checkCancelled(isCancelled);
            File cover = new File(directory, sequence + "-cover.jpg");
            writeVideoCover(target, cover, value);
            value.put("thumbTempFilePath", cover.getAbsolutePath());
        }
        return value;
    }

    /**
     * A path with no URI scheme, such as an absolute file path, is read as a plain file; anything
     * with a scheme, such as content:, goes through the ContentResolver.
     */
    private static InputStream openSource(Context context, String path)
        throws IOException {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            return new FileInputStream(path);
        }
        InputStream input = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null when the provider offers no stream, so that case is
        // turned into an IOException.
        if (input == null) {
            throw new IOException("Could not open selected media");
        }
        return input;
    }

    /**
     * Uses the extension from the picker's file name when it is 1 to 10 ASCII letters or digits,
     * lowercased, so IMG_01.JPG gives .jpg; the pattern also keeps separators out of the target
     * name. Otherwise it asks MimeTypeMap, and returns an empty string when neither yields one,
     * leaving the bare sequence number as the file name.
     */
    private static String extension(Source source) {
        String fileName = source.fileName;
        int separator = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (separator >= 0) {
            String extension = fileName.substring(separator + 1);
            if (extension.matches("[a-zA-Z0-9]{1,10}")) {
                return "." + extension.toLowerCase(Locale.ROOT);
            }
        }
        String extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(source.mimeType);
        return extension == null ? "" : "." + extension;
    }

    /**
     * Reads the copied video's first sync frame and scales it so its longer side is at most
     * COVER_MAX_SIDE. It writes the frame as a quality-85 JPEG to coverFile. It also replaces
     * width and height in the video JSON when the metadata gives positive values.
     */
    private static void writeVideoCover(
        File videoFile,
        File coverFile,
        JSONObject video
    ) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        Bitmap cover = null;
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            int width = metadataInt(
                retriever,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            );
            int height = metadataInt(
                retriever,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            );
            int rotation = metadataInt(
                retriever,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            );
            // A 90 or 270 rotation means the video plays transposed, so the sides are swapped; for
            // example, 1920x1080 with rotation 90 is reported as 1080x1920.
            if (rotation == 90 || rotation == 270) {
                int value = width;
                width = height;
                height = value;
            }
            if (width > 0 && height > 0) {
                video.put("width", width);
                video.put("height", height);
                // getScaledFrameAtTime exists from API 27; decoding directly at cover size there
                // avoids a full-resolution bitmap for large videos.
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
                        && Math.max(width, height) > COVER_MAX_SIDE
                ) {
                    frame = retriever.getScaledFrameAtTime(
                        0,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        coverDimension(width, height),
                        coverDimension(height, width)
                    );
                }
            }

            // Fallback for older devices, small videos, unknown dimensions, or a scaled decode
            // that returned null.
            if (frame == null) {
                frame = retriever.getFrameAtTime(
                    0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                );
            }
            if (frame == null) throw new IOException("Could not read a video frame");

            // The full-size fallback frame may still exceed the limit, so it is scaled down here;
            // otherwise the same bitmap serves as the cover.
            cover = Math.max(frame.getWidth(), frame.getHeight()) > COVER_MAX_SIDE
                ? Bitmap.createScaledBitmap(
                    frame,
                    coverDimension(frame.getWidth(), frame.getHeight()),
                    coverDimension(frame.getHeight(), frame.getWidth()),
                    true
                )
                : frame;
            try (FileOutputStream output = new FileOutputStream(coverFile)) {
                if (!cover.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
                    throw new IOException("Could not write video cover");
                }
            }
        } finally {
            // cover is recycled here only when it is a separate scaled copy; when it is frame
            // itself, the next check recycles it exactly once.
            if (cover != null && cover != frame) {
                cover.recycle();
            }
            if (frame != null) {
                frame.recycle();
            }
            retriever.release();
        }
    }

    /**
     * extractMetadata returns null for an absent key, and parseInt(null) throws
     * NumberFormatException, so missing and non-numeric values both read as 0, which callers treat
     * as unknown.
     */
    private static int metadataInt(
        MediaMetadataRetriever retriever,
        int key
    ) {
        try {
            return Integer.parseInt(retriever.extractMetadata(key));
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    /**
     * Scales value so that the larger of the two sides becomes COVER_MAX_SIDE, keeping the aspect
     * ratio and never returning less than 1. For 3840x2160, coverDimension(3840, 2160) is 1280 and
     * coverDimension(2160, 3840) is round(2160 * 1280 / 3840) = 720.
     */
    private static int coverDimension(int value, int other) {
        int largest = Math.max(value, other);
        return Math.max(
            1,
            Math.round(value * (float) COVER_MAX_SIDE / largest)
        );
    }

    /**
     * InterruptedIOException is an IOException, so cancellation unwinds through the same cleanup
     * paths as any I/O failure.
     */
    private static void checkCancelled(BooleanSupplier isCancelled)
        throws InterruptedIOException {
        if (isCancelled.getAsBoolean()) {
            throw new InterruptedIOException("Media export cancelled");
        }
    }

    /**
     * Removes one batch directory and the files directly inside it; export writes no
     * subdirectories, so one level is enough. Failures are logged, never thrown.
     */
    static void deleteBatch(File directory) {
        try {
            // Only clear the contents when the path does not resolve elsewhere (e.g. a symbolic link)
            if (
                directory.getCanonicalFile().equals(directory.getAbsoluteFile())
            ) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.delete()) {
                            Log.w(TAG, "Could not delete a media export file");
                        }
                    }
                }
            }
            // A false return with the directory already gone needs no warning.
            if (!directory.delete() && directory.exists()) {
                Log.w(TAG, "Could not delete media export directory");
            }
        } catch (IOException error) {
            Log.w(TAG, "Could not inspect media export directory", error);
        }
    }

    /**
     * Copies the fields export needs out of a LocalMedia up front, so the background copy reads
     * only these final values.
     */
    static final class Source {
        final String path;
        final String fileName;
        final String mimeType;
        final int width;
        final int height;
        final long durationMs;

        Source(LocalMedia media) {
            path = media.getPath();
            fileName = media.getFileName();
            mimeType = media.getMimeType();
            width = media.getWidth();
            height = media.getHeight();
            durationMs = media.getDuration();
        }
    }

    /**
     * Result of a successful export: the directory holds every file and cover listed in files, and
     * deleting it discards the batch.
     */
    static final class Batch {
        final File directory;
        final List<JSONObject> files;

        Batch(File directory, List<JSONObject> files) {
            this.directory = directory;
            this.files = files;
        }
    }
}
