/*
 * Prepares camera or gallery photos for upload and sends them to S3-compatible storage.
 * scaleAndSave decodes the image at a reduced sample size, writes it as a JPEG into the uploads
 * directory, and returns PhotoDetails holding the bucket and object key. PhotoUploadService later
 * calls uploadFile on that file. The storage settings, client and region are read from
 * BasePreferences once in the constructor. Each operation that needs them returns null or false
 * when they are missing instead of throwing.
 */
package in.lansavik.android.base.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;

import in.lansavik.android.base.preferences.BasePreferences;
import in.lansavik.android.base.model.PhotoDetails;
import in.lansavik.android.base.model.S3Config;
import in.lansavik.android.base.util.EventManager;
import in.lansavik.android.base.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class PhotoUploader {

    private Context context;
    private S3Config config;
    private String client;
    private String region;

    private AmazonS3Client s3Client;

    /**
     * Without a stored config the S3 client stays null; presignUrl and uploadFile both check for
     * that.
     */
    public PhotoUploader(Context context) {
        this.context = context;
        config = BasePreferences.getS3Config(context);
        client = BasePreferences.getClient(context);
        region = BasePreferences.getRegion(context);
        if (config != null) {
            s3Client = new AmazonS3Client(new BasicAWSCredentials(config.getAccessKey(),
                    config.getSecretKey()));
            // A configured store is addressed with the bucket in the path.
            if (config.getEndpoint() != null) {
                s3Client.setEndpoint(config.getEndpoint());
                s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
            }
        }
    }

    public PhotoDetails scaleAndSave(Uri photoUri) {

        // First pass reads only the bounds to pick a sample size
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeBitmap(context, photoUri, options);

        options.inSampleSize = calculateSampleSize(options);
        options.inJustDecodeBounds = false;
        // The second pass decodes pixels at the chosen sample size; decodeBitmap may raise that
        // size further after an out-of-memory error.
        Bitmap scaled = decodeBitmap(context, photoUri, options);

        if (scaled != null) {
            if (scaled == null) {
                Log.e("PhotoUploadClient", "Cannot create scaled bitmap from Uri: " + photoUri);
            }
            if (scaled != null) {
                // The name is the current time to the second plus .jpg, and it later becomes the
                // last part of the object key.
                File file = new File(PhotoUtils.getUploadsDir(context),
                        PhotoUtils.dateFormat.format(new Date()) + ".jpg");
                if (saveJpeg(scaled, file)) {
                    // Width and height come from the decoded bitmap, so they reflect any sampling;
                    // a failed save or missing storage settings make this method return null.
                    return buildDetails(file.getName(), scaled.getWidth(), scaled.getHeight(), file.length());
                }
            }
        }
        return null;
    }

    /**
     * Images whose sides are both at most 960 keep a sample size of 1. Otherwise both sides are
     * halved once, and the size doubles while both halved sides divided by it still exceed 960.
     * Example: 4000x3000 halves to 2000x1500; 2000/1 and 1500/1 both exceed 960, so the size
     * becomes 2, then 1500/2 = 750 stops the loop and 2 is returned. A 1200x900 image halves to
     * 600x450, so the loop never runs and 1 is returned.
     */
    private static int calculateSampleSize(BitmapFactory.Options boundsOptions) {
        int sampleSize = 1;
        int originalHeight = boundsOptions.outHeight;
        int originalWidth = boundsOptions.outWidth;
        if (originalHeight > 960 || originalWidth > 960) {
            int scaledHeight = originalHeight / 2;
            int scaledWidth = originalWidth / 2;
            while (scaledHeight / sampleSize > 960 && scaledWidth / sampleSize > 960) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Each attempt opens a fresh stream from the content resolver and closes it in finally. After
     * an out-of-memory error the method doubles inSampleSize in the shared options and decodes
     * again, so the caller's options end up holding the last size tried.
     */
    private static Bitmap decodeBitmap(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (FileNotFoundException e) {
            Log.e("PhotoUploadClient", "Cannot decode Uri: " + uri, e);
            return null;
        } catch (OutOfMemoryError oom) {
            Log.e("PhotoUploadClient", "OOM:", oom);
            Log.e("PhotoUploadClient", "OOM: inSampleSize:-" + options.inSampleSize);
            Log.e("PhotoUploadClient", "OOM: outHeight:-" + options.outHeight);
            Log.e("PhotoUploadClient", "OOM: outWidth:-" + options.outWidth);
            options.inSampleSize = options.inSampleSize * 2;
            return decodeBitmap(context, uri, options);
        } finally {
            Util.closeStream(in);
        }
    }

    private static boolean saveJpeg(Bitmap bitmap, File file) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Writes JPEG at quality 50; true means the stream closed without an exception, and
            // any open or write error gives false.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The key is vertical/client/region/uniqueId; for example vertical v, client c, region r and
     * photo.jpg give v/c/r/photo.jpg. Any missing part gives null.
     */
    private String buildObjectKey(String uniqueId) {
        if (config != null && config.getVertical() != null && client != null
                && region != null) {
            return config.getVertical() + "/" + client + "/" + region + "/" + uniqueId;
        }
        return null;
    }

    /**
     * Returns null unless the bucket and every key part are present; the content type is always
     * image/jpeg.
     */
    public PhotoDetails buildDetails(String uniqueId, int width, int height, long fileSize) {
        if (config != null && config.getBucket() != null && buildObjectKey(uniqueId) != null) {
            return new PhotoDetails(config.getBucket(), uniqueId, buildObjectKey(uniqueId),
                    "image/jpeg", width, height, fileSize);
        }
        return null;
    }

    /**
     * Signs a GET for the photo's bucket and path with the configured credentials; returns null
     * when no client was built.
     */
    public URL presignUrl(PhotoDetails photo) {
        if (s3Client == null) {
            return null;
        } else {
            GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(photo.getBucket(), photo.getPath());
            return s3Client.generatePresignedUrl(request);
        }
    }

    public boolean uploadFile(File file) {
        boolean uploadSuccessful = true;
        // These checks run before any network call; a missing client, bucket or key part fails the
        // upload and still logs an event with time 0.
        if (config == null || config.getBucket() == null || s3Client == null) {
            uploadSuccessful = false;
        }
        if (buildObjectKey(file.getName()) == null) {
            uploadSuccessful = false;
        }
        if (uploadSuccessful) {
            PutObjectRequest request = new PutObjectRequest(config.getBucket(), buildObjectKey(file
                    .getName()), file);
            // Secure configs keep objects private, readable through a presigned URL; all others
            // are uploaded as publicly readable.
            if (config.isSecure()) {
                request.withCannedAcl(CannedAccessControlList.Private);
            } else {
                request.withCannedAcl(CannedAccessControlList.PublicRead);
            }
            long startTime = SystemClock.elapsedRealtime();
            try {
                s3Client.putObject(request);
            } catch (AmazonClientException e) {
                uploadSuccessful = false;
                Log.e("PhotoUploadClient", "Exception while uploading file " + file.getAbsolutePath(), e);
            }
            logUpload(uploadSuccessful, SystemClock.elapsedRealtime() - startTime);
        } else {
            logUpload(false, 0);
        }
        return uploadSuccessful;
    }

    private void logUpload(boolean status, long time) {
        EventManager.start(context, "photo_upload")
                .addData("photo_upload_status", status)
                .addData("photo_upload_time", time)
                .record();
    }
}
