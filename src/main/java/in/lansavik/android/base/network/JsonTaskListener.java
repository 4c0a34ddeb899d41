package in.lansavik.android.base.network;

import android.content.Context;

/**
 * Callbacks for the result of a JsonHttpTask
 * @param <T> type of the parsed response
 */

public interface JsonTaskListener<T> extends ResponseListener<T> {
    void onSuccess(T object);

    void onFailure(String errorMessage);

    void onTaskEnd();

    /**
     * Must not return null when a JsonHttpTask is built, since its constructor reads the
     * application context from it.
     */
    Context getActivity();
}
