/*
 * Sends one blocking request over HttpURLConnection, using the method fixed at construction, and
 * returns the response body as a string. For a POST, the text handed to setPostData beforehand is
 * written as a UTF-8 JSON body before the status is read. Each execute call opens its own
 * connection and disconnects it whether it returns or throws.
 */
package com.dalrovex.core.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP(S) request; a POST sends its data as a JSON body.
 */
public class HTTPRequest {

    public enum HTTPRequestMethod {
        GET, POST
    }

    private HTTPRequestMethod method;
    private String postData;

    public HTTPRequest(HTTPRequestMethod method) {
        this.method = method;
    }

    public void setPostData(String data) {
        this.postData = data;
    }

    /**
     * Returns the response body; a failed connection or an error status throws.
     */
    public String execute(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            if (method == HTTPRequestMethod.POST) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                // Null post data sends an empty body instead of failing.
                out.write((postData == null ? "" : postData).getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status from 400 up throws; for example, 404 gives "HTTP 404 for" followed by the
            // url, while lower statuses go on to read the body.
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in chunks of at most 4096 bytes until read returns -1, so the body can be of any
        // length.
        for (int n; (n = in.read(buffer)) != -1; ) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString(StandardCharsets.UTF_8.name());
    }
}
