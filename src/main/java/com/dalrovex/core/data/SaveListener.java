package com.dalrovex.core.data;

import com.dalrovex.core.utils.json.JSONObject;

/**
 * <p>
 * Listener receiving results for the save operation of {@link DataObject}
 * </p>
 */
public interface SaveListener {

  /**
   * Save successful.
   * 
   * @param result
   *          JSON object containing the resulting data.
   */
  void onSaveSuccess(final JSONObject result);

  /**
   * Save error.
   * 
   * @param errorMessage
   *          Error details.
   */
  void onSaveError(final String errorMessage);

}
