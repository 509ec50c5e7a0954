/*
 * Converts a recorded H.264 file to MP4 off the main thread, then tells the callback that it is
 * done.
 */
package net.alnetro.linkus.sdk.webrtc;

import android.os.AsyncTask;

import net.alnetro.linkus.sdk.SdkUtils;

public final class VideoConvertTask extends AsyncTask {
    private VideoConvertCallback callback = null;

    public VideoConvertTask(VideoConvertCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Object doInBackground(Object... args) {
        // Expects a String[] with at least two entries, a directory and then a file name.
        String path = ((String[]) args)[0];
        // Keeps the name up to the first dot, so "clip.h264" gives "clip". A name with no dot
        // makes substring throw.
        String name = ((String[]) args)[1].substring(0, ((String[]) args)[1].indexOf("."));

        // Converts "<path>/<file>" into "<path>/<name>.mp4" at 1280x720
        SdkUtils.h264ToMp4(String.format("%s/%s.mp4", path, name), String.format("%s/%s", path, ((String[]) args)[1]), 1280, 720);
        // Runs on the background thread, not on the UI thread.
        this.callback.onConverted();
        return null;
    }
}
