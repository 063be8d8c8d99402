/*
 * Reads a bundled asset's tags off the main thread and hands them to a TrackInfoTask listener;
 * doInBackground takes the asset's descriptor, and onPostExecute delivers the result on the UI
 * thread.
 */
package com.sellemex.musik90;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, like TrackInfoTask. The task closes the descriptor.
 */
public class AssetInfoTask extends BaseTask<AssetFileDescriptor, Void, String[]> {

    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and the finally block closes it whether reading the
        // tags succeeds or throws.
        final AssetFileDescriptor afd = params[0];
        try {
            return TrackInfoTask.readTags(retriever -> retriever.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        } finally {
            try {
                afd.close();
            } catch(IOException ignored) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        TrackInfoTask.deliver(listener, tags);
    }
}
