/*
 * Opens the viewer on the UI thread with the saver's content URI and copied file path.
 */
package com.pridatix.camera;

class ShowSavedRunnable implements Runnable {
    final MediaSaver saver;
    final String path;

    ShowSavedRunnable(MediaSaver s, String p) {
        saver = s;
        path = p;
    }

    @Override
    public void run() {
        saver.activity.openViewer(saver.uri, path);
    }
}
