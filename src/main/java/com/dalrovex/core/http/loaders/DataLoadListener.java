/*
 * Receives either the parsed result or an error message string.
 */
package com.dalrovex.core.http.loaders;

public interface DataLoadListener<T> {
    void onDataLoaded(T data);
    void onDataLoadError(String error);
}
