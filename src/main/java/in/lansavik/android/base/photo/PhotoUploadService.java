/*
 * Background uploader for photos waiting in the uploads directory. enqueueUploads sends one intent
 * per file, naming the file in the filename extra. onHandleIntent uploads that file through
 * PhotoUploader, deletes it only on success, and broadcasts the outcome with result set to ok or
 * error.
 */
package in.lansavik.android.base.photo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class PhotoUploadService extends IntentService {

    public static void enqueueUploads(Context context) {
        // IntentService runs these intents one at a time on its worker thread, so files upload in
        // sequence.
        for (String fileName : PhotoUtils.getUploadsDir(context).list()) {
            Intent intent = new Intent(context, PhotoUploadService.class);
            intent.putExtra("filename", fileName);
            context.startService(intent);
        }
    }

    public PhotoUploadService() {
        super("PhotoUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("filename")) {
            Log.e("PhotoUploadService", "No filename");
            return;
        }
        File file = new File(PhotoUtils.getUploadsDir(this), intent.getStringExtra("filename"));
        if (!file.exists()) {
            Log.e("PhotoUploadService", "File " + file.getAbsolutePath() + " doesn't exist");
            return;
        }
        String uniqueId = file.getName();
        // The action ends with the file name, so a receiver can listen for one particular photo.
        Intent response = new Intent("in.lansavik.android.base.photo" + uniqueId);
        response.putExtra("filename", uniqueId);

        // A file that fails to upload stays in the directory, so the next enqueueUploads call
        // tries it again.
        if (new PhotoUploader(this).uploadFile(file)) {
            file.delete();
            response.putExtra("result", "ok");
            sendBroadcast(response);
        } else {
            Log.e("PhotoUploadService", "Unable to upload file " + file.getName());
            response.putExtra("result", "error");
            sendBroadcast(response);
        }
    }

}
