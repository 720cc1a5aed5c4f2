/*
 * Runs an HTTPRequest on a new background thread and reports the outcome to a listener. The
 * outcome is either the response string or the exception thrown, and the request's tag is passed
 * along so one listener can tell several requests apart. Post data must be set before execute,
 * because the worker thread reads the shared request.
 */
package com.dalrovex.core.http;

public class AsyncHTTPRequest {

    private HTTPRequest httpRequest;
    private AsyncHTTPRequestListener resultListener;
    private String tag;

    /**
     * Uses the empty string as the tag.
     */
    public AsyncHTTPRequest(AsyncHTTPRequestListener resultListener, HTTPRequest.HTTPRequestMethod method) {
        this(resultListener, method, "");
    }

    public AsyncHTTPRequest(AsyncHTTPRequestListener resultListener, HTTPRequest.HTTPRequestMethod method, String tag) {
        this.resultListener = resultListener;
        this.httpRequest = new HTTPRequest(method);
        this.tag = tag;
    }

    public void setPostData(String data) {
        this.httpRequest.setPostData(data);
    }

    /**
     * Each call starts its own thread, and all of those threads share the same HTTPRequest. The
     * listener is invoked on that thread, not on the caller's.
     */
    public void execute(final String strUrl) {
        Thread t = new Thread() {

            public void run() {
                try {
                    String result = httpRequest.execute(strUrl);
                    // This call sits inside the try, so an exception thrown by onHTTPResult is
                    // also reported through onHTTPError with the same tag.
                    resultListener.onHTTPResult(tag, result);
                } catch (Exception ex) {
                    resultListener.onHTTPError(tag, ex);
                }
            }
        };
        t.start();
    }
}
