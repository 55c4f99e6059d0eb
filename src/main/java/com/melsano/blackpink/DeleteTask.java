package com.melsano.blackpink;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * are gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteTaskListener {
        void onDeleteFinished(boolean success);
    }

    private final DeleteTaskListener listener;

    public DeleteTask(DeleteTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Stays true for an empty list.
        boolean success = true;
        // One failure does not stop the loop; the remaining files are still deleted.
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no listener the result is dropped.
        if (this.listener != null) {
            this.listener.onDeleteFinished(success);
        }
    }
}
