package com.ixrano.biquyethoc.asset;

import android.content.Context;
import android.os.Handler;

import com.ixrano.biquyethoc.utils.FileUtil;

import java.io.IOException;

public class CopyAssetThreadImpl implements CopyAsset {

    protected class NullListener implements CopyAsset.Listener {
        @Override
        public void success(String source, String target) {

        }

        @Override
        public void failure(Exception exception) {

        }
    }

    private Handler uiThread;
    private Context context;
    /**
     * Starts as a listener that ignores both callbacks, so the posted callbacks never need a null
     * check.
     */
    private Listener listener = new NullListener();

    public CopyAssetThreadImpl(Context context, Handler uiThread) {
        this.context = context;
        this.uiThread = uiThread;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Copies a file from assets to another place on a background thread.
     *
     * @param assetName      Name of the asset to be copied.
     * @param destinationDir Where the asset must be copied.
     */
    @Override
    public void copy(String assetName, String destinationDir) {
        // Each call starts its own thread, so several copies run concurrently with no order
        // between their callbacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FileUtil.copyAsset(context, assetName, destinationDir);
                    notifySuccess(assetName, destinationDir);
                } catch (IOException e) {
                    // Only IOException reaches the listener; any other exception ends the thread
                    // with no callback.
                    notifyError(e);
                }
            }
        }).start();
    }

    /**
     * Notifies a succesful copy from the origin source to a destination source.
     *
     * @param source Source that were copied.
     * @param dest   Destination where the source were copied.
     */
    private void notifySuccess(final String source, final String dest) {
        // With no handler the result is dropped and the listener is never called.
        if (uiThread == null) {
            return;
        }
        // Posting runs the callback on the handler's thread instead of the worker thread.
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                listener.success(source, dest);
            }
        });
    }

    /**
     * Notifies an exception.
     *
     * @param e Exception that happened.
     */
    private void notifyError(final IOException e) {
        if (uiThread == null) {
            return;
        }
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                listener.failure(e);
            }
        });
    }

}
