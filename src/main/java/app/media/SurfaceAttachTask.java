/*
 * Runnable that restarts the camera preview on a new SurfaceTexture, and does nothing unless the
 * activity's sensor is active. It releases the camera, makes the activity the texture's frame
 * listener, and starts the preview with the video aspect index when mediaType is 1 and the photo
 * index otherwise. A nonzero status from startPreview is logged and the activity is finished.
 */
package app.media;

import android.graphics.SurfaceTexture;
import android.util.Log;

import com.pridatix.camera.CamActivity;

public final class SurfaceAttachTask implements Runnable {
    public SurfaceAttachTask(CamActivity activity, SurfaceTexture st) {
        this.activity = activity;
        surfaceTexture = st;
    }

    public final CamActivity activity;
    public final SurfaceTexture surfaceTexture;

    @Override
    public final void run() {
        CamActivity activity = this.activity;
        SurfaceTexture st = this.surfaceTexture;
        if (!activity.sensorActive) {
            return;
        }

        CameraSource cameraSource = activity.camera;
        cameraSource.release();
        st.setOnFrameAvailableListener(activity);
        int aspectIndex = activity.mediaType == 1 ? activity.videoAspectIndex : activity.photoAspectIndex;
        cameraSource = activity.camera;
        int status = cameraSource.startPreview(st, aspectIndex);
        if (status != 0) {
            Log.e(activity.TAG, "Cannot open camera, status " + status);
            activity.finish();
        }
    }
}
