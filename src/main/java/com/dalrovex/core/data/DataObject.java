/*
 * Base class for objects that are saved to and removed from a server over HTTP, with asynchronous
 * and blocking variants of each operation. Subclasses supply the JSON body and the save and delete
 * URLs. Saving POSTs toRequestJSON to getSaveURL, and deleting sends a GET to getDeleteURL. Every
 * response is parsed as a JSON object whose boolean "success" decides the outcome, with
 * "errorMessage" as the failure text. Two local flags record whether the object was modified or
 * marked for deletion.
 */
package com.dalrovex.core.data;

import com.dalrovex.core.http.AsyncHTTPRequest;
import com.dalrovex.core.http.AsyncHTTPRequestListener;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

/**
 * <p>
 * The root object of all data objects that can be synchronized with the server.
 * This base class provides saving and deleting operations.
 * </p>
 */
public abstract class DataObject {

  /**
   * Both flags are only ever set to true in this class; nothing here resets them.
   */
  private boolean markedForDeletion = false;
  private boolean isModified = false;

  /**
   * Save the {@link DataObject} to the server.
   * 
   * @param listener
   *          {@link SaveListener} to handle the asynchronous result of
   *          the save operation
   */
  public void save(final SaveListener listener) {
    AsyncHTTPRequest saveRequest = new AsyncHTTPRequest(new AsyncHTTPRequestListener() {

      @Override
      public void onHTTPResult(String tag, String requestResult) {
        try {
          // A body that is not JSON, or that lacks a boolean success field, ends in onSaveError
          // with the exception's message instead of escaping the callback.
          final JSONObject result = new JSONObject(requestResult);
          if (result.getBoolean("success")) {
            listener.onSaveSuccess(result);
          } else {
            // When the server omits errorMessage, optString gives the listener an empty string.
            listener.onSaveError(result.optString("errorMessage"));
          }
        } catch (final Exception ex) {
          listener.onSaveError(ex.getMessage());
        }
      }

      @Override
      public void onHTTPError(String tag, Exception exception) {
        listener.onSaveError(exception.toString());
      }
    }, HTTPRequest.HTTPRequestMethod.POST);

    try {
      // Serialization happens before execute. If toRequestJSON throws, onSaveError is called at
      // once on the caller's thread and no request is sent.
      saveRequest.setPostData(toRequestJSON().toString());
    } catch (final Exception ex) {
      listener.onSaveError(ex.getMessage());
      return;
    }

    saveRequest.execute(getSaveURL());
  }

  /**
   * Delete the current {@link DataObject} from the server.
   * 
   * @param listener
   *          {@link DeleteListener} to receive the asynchronous result of the
   *          delete operation
   */
  public void delete(final DeleteListener listener) {
    // Handles the result the same way as save, except that success passes no data and the request
    // is a GET with no body.
    AsyncHTTPRequest deleteRequest = new AsyncHTTPRequest(new AsyncHTTPRequestListener() {

      @Override
      public void onHTTPResult(String tag, String requestResult) {
        try {
          final JSONObject result = new JSONObject(requestResult);
          if (result.getBoolean("success")) {
            listener.onDeleteSuccess();
          } else {
            listener.onDeleteError(result.optString("errorMessage"));
          }
        } catch (final Exception ex) {
          listener.onDeleteError(ex.getMessage());
        }
      }

      @Override
      public void onHTTPError(String tag, Exception exception) {
        listener.onDeleteError(exception.toString());
      }
    }, HTTPRequest.HTTPRequestMethod.GET);

    deleteRequest.execute(getDeleteURL());
  }

  /**
   * Performs the <strong> synchronized </strong> save operation.
   * 
   * @return null for success. An error message otherwise.
   * @throws Exception
   *           Exception describing error cause
   */
  public String saveSync() throws Exception {
    // Unlike deleteSync, this method throws every failure: serialization, the request itself, and
    // a response that is not JSON or lacks success.
    HTTPRequest saveRequest = new HTTPRequest(HTTPRequest.HTTPRequestMethod.POST);

    String postData = toRequestJSON().toString();
    saveRequest.setPostData(postData);

    String requestResult = saveRequest.execute(getSaveURL());
    final JSONObject result = new JSONObject(requestResult);

    // Example: {"success":false,"errorMessage":"x"} returns "x", {"success":false} returns an
    // empty string, and {"success":true} returns null.
    return result.getBoolean("success") ? null : result.optString("errorMessage");
  }

  /**
   * Perform the <strong> synchronized </strong> delete operation.
   * 
   * @return null for success. An error message in case of failure.
   */
  public String deleteSync() {
    HTTPRequest deleteRequest = new HTTPRequest(HTTPRequest.HTTPRequestMethod.GET);

    try {
      String requestResult = deleteRequest.execute(getDeleteURL());
      final JSONObject result = new JSONObject(requestResult);

      return result.getBoolean("success") ? null : result.optString("errorMessage");
    } catch (final Exception ex) {
      // Any failure, including an unreadable response, is returned as its message rather than
      // thrown.
      return ex.getMessage();
    }
  }

  /**
   * Builds the body of the save POST; both save and saveSync call it on every save.
   */
  public abstract JSONObject toRequestJSON() throws JSONException;

  /**
   * Returns the id of the current {@link DataObject}
   * 
   * @return the id of the current {@link DataObject}
   */
  public abstract String getID();

  public abstract String getSaveURL();

  public abstract String getDeleteURL();

  /**
   * Mark the current object as modified.
   */
  public void markAsModified() {
    isModified = true;
  }

  /**
   * Flag indicating if the {@link DataObject} was marked as modified.
   * 
   * @return true if the object was marked as modified, false otherwise
   */
  public boolean isModified() {
    return isModified;
  }

  public void markForDeletion() {
    markedForDeletion = true;
  }

  public boolean isMarkedForDeletion() {
    return markedForDeletion;
  }
}
