package com.MiraLor.MeganTheeStallion.latestsong;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread. A file that is gone
 * afterwards counts as deleted.
 */
public class FileDeleter {
    public interface DeleteListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleter(DeleteListener listener) {
        this.listener = listener;
    }

    public void execute(final String path) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                final boolean deleted = file.delete() || !file.exists();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onDeleted(deleted);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
