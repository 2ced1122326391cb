// Stand-in for the phone's gallery under Robolectric: MediaStore's "media" provider over the files of one folder.
// It answers the loader's queries from an in-memory SQLite table, with width, height and duration read through
// the phone's decoder (ShadowMediaMetadataRetriever, over ffprobe), and serves each file's bytes.
package phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;

public class GalleryProvider extends ContentProvider {
    private final SQLiteDatabase database = SQLiteDatabase.create(null);

    /** Puts the files of the folder into the phone's gallery. */
    public static GalleryProvider open(File album) throws IOException {
        GalleryProvider provider = Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        File[] files = album.listFiles();
        if (files == null) throw new IOException("Not a folder: " + album);
        Arrays.sort(files);
        for (File file : files) provider.add(file);
        return provider;
    }

    @Override
    public boolean onCreate() {
        database.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, media_type INTEGER,"
                + " width INTEGER, height INTEGER, duration INTEGER, orientation INTEGER, _size INTEGER,"
                + " _display_name TEXT, bucket_id INTEGER, bucket_display_name TEXT, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    private void add(File file) throws IOException {
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType == null || !(mimeType.startsWith("image/") || mimeType.startsWith("video/"))) return;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ContentValues values = new ContentValues();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            values.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            values.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            values.put("orientation", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            values.put("duration", mimeType.startsWith("video/")
                    ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) : "0");
        } finally {
            retriever.release();
        }
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", mimeType);
        values.put("media_type", mimeType.startsWith("video/")
                ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        values.put("_size", file.length());
        values.put("_display_name", file.getName());
        values.put("bucket_id", file.getParent().hashCode());
        values.put("bucket_display_name", file.getParentFile().getName());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        database.insert("files", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal cancellationSignal) {
        return database.query("files", projection,
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                queryArgs.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                queryArgs.getString(ContentResolver.QUERY_ARG_SQL_LIMIT));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return database.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor row = database.query("files", new String[]{"_data"}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
