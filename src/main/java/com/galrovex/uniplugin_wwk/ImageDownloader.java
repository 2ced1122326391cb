/*
 * Downloads an image over HTTP into a uniquely named file inside a given cache directory and
 * returns that file. download builds a GET request and runs it synchronously on one shared OkHttp
 * client. It then streams the body into a temp file, deleting the file if copying does not finish,
 * while getFileSuffix picks the file's extension from the URL path. The call blocks, and its one
 * shown caller runs it on a background thread.
 */
package com.galrovex.uniplugin_wwk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class ImageDownloader {

    private static final int BUFFER_SIZE = 8192;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * One client with a 15 s connect timeout and a 30 s read timeout is built once and shared by
     * every download, so its connection pool is reused.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
            .build();

    private ImageDownloader() {
    }

    /**
     * Creates cacheDir when it is absent. Every failure, whether bad URL, non-2xx status, missing
     * body or I/O error, surfaces as IOException, so callers handle a single exception type.
     */
    static File download(String imageUrl, File cacheDir) throws IOException {
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            throw new IOException("Unable to create image cache directory");
        }

        Request request;
        try {
            request = new Request.Builder()
                    .url(imageUrl)
                    .get()
                    .build();
        } catch (IllegalArgumentException e) {
            // OkHttp rejects malformed or non-HTTP(S) URLs with IllegalArgumentException, and
            // wrapping it keeps IOException the method's only failure type.
            throw new IOException("Invalid image URL", e);
        }

        // execute blocks the calling thread until the response headers arrive or a timeout fires.
        Response response = HTTP_CLIENT.newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Image download failed with HTTP " + response.code());
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IOException("Image download response has no body");
            }

            // createTempFile adds a random part to the name, so concurrent downloads into the same
            // directory never overwrite each other; for example, .../photo.png becomes
            // wwk-image-<random>.png.
            File outputFile = File.createTempFile("wwk-image-", getFileSuffix(imageUrl), cacheDir);
            boolean completed = false;
            try (InputStream inputStream = body.byteStream();
                 FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                // completed is set only after the whole body has been copied, so the finally below
                // keeps the file on success and deletes it when a read or write throws.
                completed = true;
                return outputFile;
            } finally {
                // Remove the partially written file if the download failed
                if (!completed && outputFile.exists()) {
                    outputFile.delete();
                }
            }
        } finally {
            if (response != null) {
                // Closing the response hands its connection back to the shared client on every
                // path, including the early throws above.
                response.close();
            }
        }
    }

    /**
     * Returns the URL path's last dot-suffix, with query and fragment excluded. It gives .img when
     * the suffix is absent, ends the path, is longer than ten characters, or holds anything but
     * letters and digits. For example, /a/photo.png?x=1 gives .png, /a/file. gives .img, and
     * /a.b/c gives .img because the slash fails the check.
     */
    private static String getFileSuffix(String imageUrl) throws IOException {
        String path = new URL(imageUrl).getPath();
        int dotIndex = path.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex == path.length() - 1) {
            return ".img";
        }

        String suffix = path.substring(dotIndex);
        if (suffix.length() > 10) {
            return ".img";
        }
        // Starts at 1 to skip the leading dot.
        for (int i = 1; i < suffix.length(); i++) {
            if (!Character.isLetterOrDigit(suffix.charAt(i))) {
                return ".img";
            }
        }
        return suffix;
    }
}
