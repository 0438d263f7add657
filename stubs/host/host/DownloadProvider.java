// Stand-in for Android's download manager (the platform's download provider, a host program):
// keeps the rows the app writes, downloads each row's uri to a file in the background, records
// status and _data, then sends DOWNLOAD_COMPLETED to the row's notification class.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Downloads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadProvider extends ContentProvider {
    public static final String AUTHORITY = Downloads.Impl.CONTENT_URI.getAuthority();

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, mimetype TEXT,"
                + " visibility INTEGER, notificationpackage TEXT, notificationclass TEXT,"
                + " notificationextras TEXT, title TEXT, destination INTEGER, status INTEGER, _data TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values.put("status", Downloads.Impl.STATUS_PENDING);
        Uri row = ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, db.insert("downloads", null, values));
        // This stub starts the transfer at once on a plain thread, with no queue, retry or network
        // checks, unlike the platform download provider's service.
        new Thread(() -> download(row, values)).start();
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("downloads", projection, selection(uri, selection), args(uri, selectionArgs), null, null,
                sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("downloads", values, selection(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("downloads", selection(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub always returns null here, while the platform provider gives a download MIME
        // type for its URIs.
        return null;
    }

    /** A row URI selects its row; the base URI takes the caller's selection. */
    private static String selection(Uri uri, String selection) {
        return uri.equals(Downloads.Impl.CONTENT_URI) ? selection : "_id=?";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.equals(Downloads.Impl.CONTENT_URI) ? selectionArgs
                : new String[] { String.valueOf(ContentUris.parseId(uri)) };
    }

    private void download(Uri row, ContentValues request) {
        ContentValues result = new ContentValues();
        try {
            File file = File.createTempFile("download", ".bin", getContext().getCacheDir());
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getAsString("uri")).openConnection();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    in.transferTo(out);
                }
                result.put("_data", file.getPath());
                result.put("status", Downloads.Impl.STATUS_SUCCESS);
            } else {
                result.put("status", code);
            }
        } catch (Exception e) {
            // In this stub every failure, including file and URL errors, becomes
            // STATUS_HTTP_DATA_ERROR, whereas the platform provider reports file problems with
            // their own statuses.
            result.put("status", Downloads.Impl.STATUS_HTTP_DATA_ERROR);
        }
        // a row cancelled meanwhile is gone: nothing is reported for it
        if (update(row, result, null, null) > 0) {
            Intent completed = new Intent("android.intent.action.DOWNLOAD_COMPLETED", row);
            completed.setClassName(request.getAsString("notificationpackage"), request.getAsString("notificationclass"));
            completed.putExtra("notificationextras", request.getAsString("notificationextras"));
            new Handler(Looper.getMainLooper()).post(() -> getContext().sendBroadcast(completed));
        }
    }
}
