package com.mivorio.dev731714.app805204;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean result);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File f = new File(path);
            // A path counts as done if it was deleted or is already missing; &= keeps one failure
            // false for the whole batch. No paths gives true.
            result &= f.delete() || !f.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The callback is optional.
        if (callback != null) {
            callback.onFinished(result);
        }
    }
}
