/*
 * Performs an HTTP request and accepts the reply only when it parses as a JSON object whose
 * success field is true; otherwise the server's errorMessage becomes the failure. The listener
 * variant does this inside an AsyncHTTPRequest callback, and the blocking variant does it on the
 * calling thread, throwing instead.
 */
package com.dalrovex.core.http.loaders;

import com.dalrovex.core.http.AsyncHTTPRequest;
import com.dalrovex.core.http.AsyncHTTPRequestListener;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.io.IOException;
import java.nio.charset.MalformedInputException;

public class DataLoader {
    /**
     * Transport failures, bodies that do not parse, a false success flag and parse exceptions all
     * end in onDataLoadError. The error string is an exception's message, which Java allows to be
     * null.
     */
    public static void startLoading(String strUrl, HTTPRequest.HTTPRequestMethod method, final DataLoadListener<JSONObject> listener) {
        AsyncHTTPRequest httpRequest = new AsyncHTTPRequest(new AsyncHTTPRequestListener() {
            @Override
            public void onHTTPResult(String tag, String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        // The whole object is handed on, so each loader picks its own key, such as
                        // maps or session, out of it.
                        listener.onDataLoaded(json);
                    } else {
                        listener.onDataLoadError(json.getString("errorMessage"));
                    }
                } catch (Exception exception) {
                    // This also catches an exception thrown by listener.onDataLoaded, so that
                    // listener may then receive onDataLoadError too.
                    listener.onDataLoadError(exception.getMessage());
                }
            }

            @Override
            public void onHTTPError(String tag, Exception exception) {
                listener.onDataLoadError(exception.getMessage());
            }
        }, method);
        httpRequest.execute(strUrl);
    }

    /**
     * A false success flag becomes a generic Exception holding errorMessage, so callers cannot
     * tell it apart by type from parse or I/O failures.
     */
    public static JSONObject startLoading(String strUrl, HTTPRequest.HTTPRequestMethod method) throws MalformedInputException, IOException, JSONException, Exception {
        HTTPRequest httpRequest = new HTTPRequest(method);
        String result = httpRequest.execute(strUrl);
        JSONObject json = new JSONObject(result);
        if (json.getBoolean("success")) {
            return json;
        } else {
            throw new Exception(json.getString("errorMessage"));
        }
    }
}
