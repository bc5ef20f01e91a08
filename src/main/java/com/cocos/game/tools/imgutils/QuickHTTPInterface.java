/*
 * Script code drives one request through these statics in order. First come createURLConnect,
 * setRequestMethod, setTimeout and addRequestHeader, then connect. Next, postFormContent or
 * postFormFile is called once per part, then getResponedCode. Last comes getResponedString or
 * getResponedErr, and both of these disconnect. The part writers and getResponedCode find the
 * boundary through a map keyed by the connection, so the caller never passes it back.
 */
package com.cocos.game.tools.imgutils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Static multipart/form-data helpers over HttpURLConnection. A multipart Content-Type header gets
 * a boundary of its own; form parts are written in call order and the closing boundary goes out
 * when the response code is read. Failures are logged; connect then answers 1, the response code
 * -1 and the bodies "" or the error text.
 */
public class QuickHTTPInterface {
    private static final String TAG = "QuickHTTPInterface";
    private static final String MULTIPART = "multipart/form-data";
    /**
     * Entries are held weakly, so one leaves the map once its connection is no longer referenced
     * elsewhere. Every access is synchronized on the map, so connections may be prepared from
     * several threads.
     */
    private static final Map<HttpURLConnection, String> boundaries = new WeakHashMap<>();

    public static HttpURLConnection createURLConnect(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            // doOutput has to be on before connecting for the later getOutputStream calls to work.
            // With HttpURLConnection it also turns a method left at GET into POST.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            return conn;
        } catch (Exception e) {
            Log.e(TAG, "createURLConnect " + url, e);
            return null;
        }
    }

    public static void setRequestMethod(HttpURLConnection conn, String method) {
        try {
            conn.setRequestMethod(method);
        } catch (Exception e) {
            Log.e(TAG, "setRequestMethod", e);
        }
    }

    public static void setTimeout(HttpURLConnection conn, int millis) {
        if (conn == null) {
            return;
        }
        conn.setConnectTimeout(millis);
        conn.setReadTimeout(millis);
    }

    public static void addRequestHeader(HttpURLConnection conn, String key, String value, boolean replace) {
        if (conn == null) {
            return;
        }
        // Only a multipart value that has no boundary of its own gets one. "multipart/form-data"
        // is sent as "multipart/form-data; boundary=----QuickHTTP" followed by the 32 hex digits
        // of a random UUID.
        if ("Content-Type".equalsIgnoreCase(key) && value.startsWith(MULTIPART) && !value.contains("boundary=")) {
            String boundary = "----QuickHTTP" + UUID.randomUUID().toString().replace("-", "");
            synchronized (boundaries) {
                boundaries.put(conn, boundary);
            }
            value = value + "; boundary=" + boundary;
        }
        // replace overwrites any earlier value of this header; otherwise the value is added next
        // to earlier ones.
        if (replace) {
            conn.setRequestProperty(key, value);
        } else {
            conn.addRequestProperty(key, value);
        }
    }

    /** Returns 0 once connected, 1 otherwise. */
    public static int connect(HttpURLConnection conn) {
        try {
            conn.connect();
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "connect", e);
            return 1;
        }
    }

    /**
     * Answers null when no multipart Content-Type was set on conn.
     */
    private static String boundary(HttpURLConnection conn) {
        synchronized (boundaries) {
            return boundaries.get(conn);
        }
    }

    public static void postFormFile(HttpURLConnection conn, String name, String path) {
        File file = new File(path);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        // Each part opens with a "--" boundary line and its headers, and a blank line ends the
        // headers. Its content then ends with CRLF. The type is guessed from the file name, so
        // photo.png gives image/png; an unknown name gives application/octet-stream.
        String head = "--" + boundary(conn) + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n"
                + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n";
        try (InputStream in = new FileInputStream(file)) {
            // The connection's output stream is left open so the next part continues the same
            // body; only the file stream is closed.
            OutputStream out = conn.getOutputStream();
            out.write(head.getBytes(StandardCharsets.UTF_8));
            copy(in, out);
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "postFormFile " + path, e);
        }
    }

    public static void postFormContent(HttpURLConnection conn, String name, String value) {
        String part = "--" + boundary(conn) + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n";
        try {
            conn.getOutputStream().write(part.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.e(TAG, "postFormContent " + name, e);
        }
    }

    /** Ends the form, sends the request and returns the status, or -1 when it fails. */
    public static int getResponedCode(HttpURLConnection conn) {
        try {
            // Without a boundary nothing is written, so a plain request goes straight to
            // getResponseCode. That call sends the request if it has not been sent yet.
            String boundary = boundary(conn);
            if (boundary != null) {
                OutputStream out = conn.getOutputStream();
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                // Closing the output stream completes the body before the status is read.
                out.close();
            }
            return conn.getResponseCode();
        } catch (Exception e) {
            Log.e(TAG, "getResponedCode", e);
            return -1;
        }
    }

    public static String getResponedString(HttpURLConnection conn) {
        try {
            // getInputStream throws for an error status such as 404, so such a response answers ""
            // here. Its body is read through getResponedErr instead.
            return readAll(conn.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "getResponedString", e);
            return "";
        } finally {
            close(conn);
        }
    }

    public static String getResponedErr(HttpURLConnection conn) {
        try {
            InputStream err = conn.getErrorStream();
            // getErrorStream is null when the server sent no error body. The status text is
            // answered instead, or "null" when there is none.
            return err != null ? readAll(err) : String.valueOf(conn.getResponseMessage());
        } catch (Exception e) {
            Log.e(TAG, "getResponedErr", e);
            return String.valueOf(e.getMessage());
        } finally {
            close(conn);
        }
    }

    public static void close(HttpURLConnection conn) {
        if (conn != null) {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(input, bytes);
            // The whole body is decoded as UTF-8 whatever charset the response declares.
            return bytes.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }
}
