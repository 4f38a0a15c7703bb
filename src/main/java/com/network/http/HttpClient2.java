/*
 * Sends GET, POST and PUT requests through HttpURLConnection and returns the body as UTF-8 text.
 * Every public method goes through send, which writes a form-encoded body when one is given, reads
 * the error stream for status 400 or above, and always disconnects. get sends no body, while the
 * no-parameter post and put still send an empty form body.
 */
package com.network.http;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Plain HTTP(S) calls. Each returns the response body as text (the error body when the status is
 * 400 or above) and null when there is no answer.
 */
public class HttpClient2 {

    public static String get(String url) {
        return send("GET", url, null);
    }

    public static String post(String url) {
        return send("POST", url, "");
    }

    /**
     * Joins the pairs as name=value with '&', URL-encoding both in UTF-8; a null value gives
     * "name=". For example, (a, "x y") and (b, null) give "a=x+y&b=".
     */
    public static String post(String url, List<NameValuePair> params) {
        StringBuilder body = new StringBuilder();
        try {
            for (NameValuePair pair : params) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
                if (pair.getValue() != null) {
                    body.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
        } catch (IOException e) {
            // Only reached if UTF-8 is unsupported; in that case no request is sent.
            return null;
        }
        return send("POST", url, body.toString());
    }

    public static String put(String url) {
        return send("PUT", url, "");
    }

    private static String send(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A null body means no output at all. An empty string still sets the content type and
            // a fixed length of zero.
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The length comes from the encoded bytes, not the characters, so multi-byte text
                // is counted correctly.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                out.write(data);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can be null, for example for an error status with no body. The caller
            // then gets "", so "" means an answer with no body, while null means an I/O failure.
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                result.write(buffer, 0, read);
            }
            in.close();
            return result.toString("UTF-8");
        } catch (IOException e) {
            // Covers a malformed URL, the 15 s connect and 30 s read timeouts, and unreachable
            // hosts.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
