package com.brameto.laguiklimoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread, where the
 * listener may touch the cache and send broadcasts.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteListener {
        void onResult(boolean deleted);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    /**
     * A file that is already gone counts as deleted, since the caller only wants it off the disk.
     * A missing or empty path, or a file that stays after delete, gives false.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return false;
        }
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onResult(deleted != null && deleted);
        }
    }
}
