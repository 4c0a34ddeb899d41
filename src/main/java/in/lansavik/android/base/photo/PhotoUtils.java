/*
 * Shared helpers for the photo flow: the two app-specific external directories, intents to take or
 * pick a picture, a check for files waiting to upload, and Glide image loading with an optional
 * callback. getUploadsDir is the queue that PhotoUploader writes to and PhotoUploadService drains,
 * so hasPendingUploads reports photos that have not yet uploaded successfully.
 */
package in.lansavik.android.base.photo;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class PhotoUtils {

    /**
     * The pattern gives names down to the second and is used to name saved photo files.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * The directory is created on first use, so callers can write into it at once.
     */
    public static File getPhotosDir(Context context) {
        File photosDir = new File(context.getExternalFilesDir(null), "photos");
        if (!photosDir.exists()) {
            photosDir.mkdirs();
        }
        return photosDir;
    }

    public static File getUploadsDir(Context context) {
        File uploadsDir = new File(context.getExternalFilesDir(null), "photo_uploads");
        if (!uploadsDir.exists()) {
            uploadsDir.mkdirs();
        }
        return uploadsDir;
    }

    /**
     * With EXTRA_OUTPUT the camera app writes the full-size picture to the given file instead of
     * returning a thumbnail.
     */
    public static Intent createCaptureIntent(File file) {
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
    }

    /**
     * EXTRA_LOCAL_ONLY asks pickers to offer only images already on the device.
     */
    public static Intent createPickIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    }

    public static boolean hasPendingUploads(Context context) {
        File uploadsDir = getUploadsDir(context);
        // list() is null when the path is not a readable directory, and that case counts as
        // nothing pending.
        return uploadsDir != null && uploadsDir.list() != null && uploadsDir.list().length > 0;
    }

    public static void loadImageFromContext(Context context, String imagePath, ImageView imageView,
                                           PhotoLoadCallback callback) {
        // Glide ties the request to this context's lifecycle; the fragment variant below ties it
        // to the fragment's lifecycle.
        loadImage(Glide.with(context), imagePath, imageView, callback);
    }

    public static void loadImageFromFragment(Fragment fragment, String imagePath, ImageView imageView,
                                           PhotoLoadCallback callback) {
        loadImage(Glide.with(fragment), imagePath, imageView, callback);
    }

    private static void loadImage(RequestManager manager, String imagePath, ImageView imageView,
                                  final PhotoLoadCallback callback) {
        // SOURCE caches the original fetched data on disk rather than resized copies.
        manager.load(imagePath)
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .listener(new RequestListener<String, GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                           boolean isFirstResource) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    // Returning false lets Glide go on to show the error or image itself; the
                    // callback only observes the outcome.
                    return false;
                }

                @Override
                public boolean onResourceReady(GlideDrawable resource, String model,
                                                    Target<GlideDrawable> target,
                                                    boolean isFromMemoryCache, boolean isFirstResource) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    return false;
                }
            })
            .into(imageView);
    }
}
