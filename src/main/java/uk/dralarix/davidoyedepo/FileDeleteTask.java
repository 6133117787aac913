/*
 * doInBackground deletes each path and ANDs the results, so the callback gets true only when every
 * delete succeeded, and true for no paths; onPostExecute passes it on the main thread.
 */
package uk.dralarix.davidoyedepo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        // &= rather than && keeps deleting the remaining paths after one fails.
        for (String path : paths)
            result &= new File(path).delete();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onComplete(result);
    }
}
