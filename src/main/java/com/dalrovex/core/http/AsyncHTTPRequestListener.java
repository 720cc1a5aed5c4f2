/*
 * Callbacks for AsyncHTTPRequest, invoked on its worker thread with the request's tag.
 */
package com.dalrovex.core.http;

public interface AsyncHTTPRequestListener {
	public void onHTTPResult(String tag, String result);
	public void onHTTPError(String tag, Exception ex);
}
