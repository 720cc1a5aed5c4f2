/*
 * Fetches a fingerprint API key through DataLoader's success-checked request and passes on the
 * apiKey string from the reply.
 */
package com.dalrovex.core.http.loaders;

import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.json.JSONObject;

public class SystemLoader {
    /**
     * The key is read as a string from the verified reply; a parse failure, or an exception thrown
     * by the listener's own onDataLoaded, ends in onDataLoadError with that exception's message.
     */
    public static void loadFingerprintApiKey(final DataLoadListener<String> listener) {
        String url = UrlFactory.getFingerprintApiKeyURL();
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    listener.onDataLoaded(json.getString("apiKey"));
                } catch (Exception exception) {
                    listener.onDataLoadError(exception.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }
}
