/*
 * Runnable that asks the activity's glView for one render when it runs, so a redraw can be queued
 * on a handler.
 */
package app.media;

import com.pridatix.camera.CamActivity;

public final class RenderRequest implements Runnable {
    public RenderRequest(CamActivity activity) {
        this.activity = activity;
    }

    public final CamActivity activity;

    @Override
    public final void run() {
        activity.glView.requestRender();
    }
}
