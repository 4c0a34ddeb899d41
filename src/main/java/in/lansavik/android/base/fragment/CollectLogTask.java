/*
 * Collects the device log off the main thread and hands it to an e-mail chooser run by the owning
 * fragment. onPreExecute shows the fragment's progress dialog, doInBackground runs logcat through
 * readLogcat, and onPostExecute passes the text to deliverLog. deliverLog reads the fragment's
 * emailIntent and deviceInfo, which prepareLogEmail fills before it starts the task.
 */
package in.lansavik.android.base.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import in.lansavik.android.base.StringIds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

class CollectLogTask extends AsyncTask<ArrayList<String>, Integer, StringBuilder> {

    /**
     * The fragment whose dialogs, intent and device info the task reads and drives; it is held for
     * the task's whole life.
     */
    final UserProfileFragment fragment;

    CollectLogTask(UserProfileFragment fragment) { this.fragment = fragment; }

    @Override
    protected StringBuilder doInBackground(ArrayList<String>... params) {
        return readLogcat(params);
    }

    @Override
    protected void onPostExecute(StringBuilder log) {
        // AsyncTask skips this callback once the task is cancelled, so a cancelled run never opens
        // the chooser.
        deliverLog(log);
    }

    @Override
    protected void onPreExecute() {
        fragment.showProgressDialog(fragment.getString(StringIds.acquiring_log_progress_dialog_message));
    }

    // Runs "logcat -d" with the given extra arguments and collects its output line by line.
    protected StringBuilder readLogcat(ArrayList<String> ... params) {

        StringBuilder log = new StringBuilder();

        try {
            ArrayList<String> cmdLine = new ArrayList<String>();
            cmdLine.add("logcat");
            cmdLine.add("-d");

            ArrayList<String> cmdLineParams = null;
            // Only the first list is used and any further varargs are ignored; null or empty input
            // runs plain "logcat -d". For example ["-v","time"] gives "logcat -d -v time".
            if(params != null && params.length > 0)
                cmdLineParams = params[0];

            if(cmdLineParams != null)
                cmdLine.addAll(cmdLineParams);

            Process process = Runtime.getRuntime().exec(cmdLine.toArray(new String[0]));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                // Each line gets a trailing separator, so non-empty output always ends with one.
                log.append(UserProfileFragment.LINE_SEPARATOR);
            }
            bufferedReader.close();
            process.destroy();
        } catch (IOException e) {
            Log.e("UserProfileFragment",
                  "CollectLogTask.doInBackground failed", e);
        }
        return log;
    }
    
    // Prepends the device info and hands the log to an e-mail chooser, or shows an error.
    protected void deliverLog(StringBuilder log) {

        if(log != null) {

            if(fragment.deviceInfo != null) {
                // Both inserts go at index 0, so the second lands in front: the result is
                // deviceInfo, then a separator, then the log.
                log.insert(0, UserProfileFragment.LINE_SEPARATOR);
                log.insert(0, fragment.deviceInfo);
            }

            fragment.emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, log.toString());
            fragment.startActivity(Intent.createChooser(fragment.emailIntent,
                                   fragment.getString(StringIds.chooser_title)));
            // The progress and confirmation dialogs are closed only after the chooser is launched.
            fragment.dismissProgressDialog();
            fragment.dismissLogDialog();
        }
        else {
            fragment.dismissProgressDialog();
            fragment.showErrorDialog(fragment.getString(StringIds.failed_to_get_log_message));
        }
    }
}
