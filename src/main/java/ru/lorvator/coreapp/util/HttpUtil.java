/*
 * Sends one URL-encoded form POST over HttpURLConnection and returns the body as UTF-8 text
 * wrapped in PostResult. Any failure, whether an I/O error or a status other than 200, comes back
 * as a PostResult whose response is null rather than as an exception.
 */
package ru.lorvator.coreapp.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Form posts to the game's pages.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";

    public static class Header {
        private final String name;
        private final String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public static class PostResult {
        private final String response;

        PostResult(String response) {
            this.response = response;
        }

        /**
         * The body the server answered, or null when the request failed.
         */
        public String getResponse() {
            return response;
        }
    }

    /**
     * Posts query as a form body with the given headers; a null header value is left out.
     */
    public static PostResult doPost(String url, String query, Header[] headers) {
        // Declared outside the try so the finally block can disconnect it on every path, the early
        // returns included.
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + GameUtil.ENCODING_UTF8);
            // headers must not be null; an empty array sends only Content-Type.
            for (Header header : headers) {
                if (header.value != null) {
                    connection.setRequestProperty(header.name, header.value);
                }
            }
            OutputStream out = connection.getOutputStream();
            out.write(query.getBytes(GameUtil.ENCODING_UTF8));
            out.close();
            // Only 200 counts: a 201 or 204 gives a null response, just like a failed connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new PostResult(null);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoding once after all bytes are collected keeps a multi-byte UTF-8 character that
            // is split across two reads intact.
            return new PostResult(body.toString(GameUtil.ENCODING_UTF8));
        } catch (IOException e) {
            Log.e(TAG, "Error: doPost " + url, e);
            return new PostResult(null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
