package com.dalrovex.core.data;

/**
 * <p>
 * Listener receiving results for the delete operation of {@link DataObject}
 * </p>
 */
public interface DeleteListener {

  /**
   * Delete successful.
   */
  void onDeleteSuccess();

  /**
   * Delete error.
   * 
   * @param errorMessage
   *          Error message.
   */
  void onDeleteError(final String errorMessage);
}
