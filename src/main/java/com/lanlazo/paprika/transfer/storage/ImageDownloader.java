/*
 * Moves whole images as byte arrays: putBytes uploads one with an HTTP PUT, getBytes downloads one
 * with a GET, and readUri loads content-resolver data. Every payload is held fully in memory, and
 * network calls use 10-second connect and read timeouts.
 */
package com.lanlazo.paprika.transfer.storage;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {
    /**
     * Sends the bytes as the request body labelled image/jpeg. A status outside 200 to 299, such
     * as 404, raises IOException("response code: 404"), and the connection is disconnected in
     * every case.
     */
    public static void putBytes(URL url, byte[] bytes) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // set time out
        conn.setConnectTimeout(10 * 1000);   // 10sec
        conn.setReadTimeout(10 * 1000);      // 10sec

        conn.setRequestProperty("Content-Type", "image/jpeg");
        conn.setRequestMethod("PUT");

        conn.setDoOutput(true);
        try {
            conn.connect();

            OutputStream os = conn.getOutputStream();
            try {
                os.write(bytes);
            } finally {
                os.close();
            }

            // reads the response before disconnecting; a refused upload is an error
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("response code: " + code);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads the stream into memory until read returns -1. Any IOException, including a failure to
     * open the uri, returns null.
     */
    public static byte[] readUri(Context context, Uri uri) {
        try {
            InputStream stream = context.getContentResolver().openInputStream(uri);

            stream = new BufferedInputStream(stream, 8192);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            byte[] buffer = new byte[2048];
            int readCount = 0;
            try {
                while ((readCount = stream.read(buffer, 0, buffer.length)) >= 0) {
                    bo.write(buffer, 0, readCount);
                }
            } finally {
                // Close failures are ignored, so the bytes already read are still returned.
                try {
                    stream.close();
                    bo.close();
                } catch (IOException e) {}
            }
            return bo.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole response body into memory and disconnects afterwards, even when reading
     * fails.
     */
    public static byte[] getBytes(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // set time out
        conn.setConnectTimeout(10 * 1000);   // 10sec
        conn.setReadTimeout(10 * 1000);      // 10sec
        // follow redirects
        conn.setDoInput(true);
        conn.setInstanceFollowRedirects(true);

        // getResponseCode sends the request. getInputStream then throws an IOException for error
        // statuses, so only a successful body is returned.
        conn.getResponseCode();

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        InputStream is = new BufferedInputStream(conn.getInputStream());
        byte[] buffer = new byte[8192];
        int readCount = 0;

        try {
            while ((readCount = is.read(buffer)) != -1) {
                bo.write(buffer, 0, readCount);
            }
        } finally {
            is.close();
            conn.disconnect();
        }
        return bo.toByteArray();
    }
}
