/*
 * Callback that tells a caller of PhotoUtils image loading whether the image loaded or failed.
 */
package in.lansavik.android.base.photo;

public interface PhotoLoadCallback {
    void onSuccess();
    void onFailure();
}
