/*
 * Posts a body over HttpURLConnection and hands the status code and the whole response text, read
 * as UTF-8, to a ResponseHandler.
 */
package cn.js.icode.common.net.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {
    public ResponseHandler post(String url, String body, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", contentType);
        // Closing this stream completes the request body before the status is read.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }

        int status = conn.getResponseCode();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // From status 400 up the text comes from the error stream; if that is null the loop reads
        // nothing and the text is empty.
        try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                content.write(buffer, 0, n);
            }
        } finally {
            // Runs even when reading throws; the IOException still propagates.
            conn.disconnect();
        }
        return new ResponseHandler(status, content.toString("UTF-8"));
    }
}
