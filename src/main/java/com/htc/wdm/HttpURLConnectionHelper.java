/*
 * Downloads a URL's whole body into memory and hands it back either as decoded text or as a
 * decoded Bitmap, with null for every failure. Both public methods call getBytes, which opens the
 * connection with the caller's timeouts in milliseconds, rejects any status other than 200, copies
 * the stream in 8 KB chunks and disconnects once a connection was opened. getText then decodes
 * with the named charset and getImage with BitmapFactory. Failures are logged as warnings under
 * one tag and prefix, not thrown.
 */
package com.htc.wdm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches text and images over HTTP. Every failure, including a status other than 200, gives null.
 */
public class HttpURLConnectionHelper {

    /**
     * Every warning goes under this tag, with PREFIX naming this class at the start of the
     * message.
     */
    private static final String LOG_TAG = "WDM";
    private static final String PREFIX = "[HttpURLConnectionHelper] ";

    public static String getText(String url, String charset, int connectTimeout, int readTimeout) {
        byte[] body = getBytes(url, connectTimeout, readTimeout);
        try {
            // An unknown charset name raises UnsupportedEncodingException, which is an
            // IOException, so it is logged and turned into null like a failed download.
            return body == null ? null : new String(body, charset);
        } catch (IOException e) {
            Log.w(LOG_TAG, PREFIX + "can't decode " + url + ", " + e.getMessage());
            return null;
        }
    }

    public static Bitmap getImage(String url, int connectTimeout, int readTimeout) {
        byte[] body = getBytes(url, connectTimeout, readTimeout);
        // BitmapFactory also gives null when the bytes are not a decodable image, so null here
        // covers both a failed download and an unreadable body.
        return body == null ? null : BitmapFactory.decodeByteArray(body, 0, body.length);
    }

    private static byte[] getBytes(String url, int connectTimeout, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Redirect and error statuses end here; the second getResponseCode call in the log
            // line reuses the status already read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(LOG_TAG, PREFIX + "status " + connection.getResponseCode() + " from " + url);
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; each pass appends only the n
            // bytes actually read.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            Log.w(LOG_TAG, PREFIX + "can't get " + url + ", " + e.getMessage());
            return null;
        } finally {
            // connection stays null when the URL or openConnection fails, so disconnect runs only
            // for an opened connection, including after the early return for a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
