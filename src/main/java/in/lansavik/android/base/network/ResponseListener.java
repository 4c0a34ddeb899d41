/*
 * Implementers receive a lookup's result in onSuccess or its error text in onFailure, and supply a
 * Context through getActivity.
 */
package in.lansavik.android.base.network;

import android.content.Context;

/**
 * Callbacks for the result of a background lookup.
 * @param <T> type of the result
 */
public interface ResponseListener<T> {
    void onSuccess(T object);

    void onFailure(String errorMessage);

    void onTaskEnd();

    Context getActivity();
}
