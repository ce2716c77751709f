package app.media;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.pridatix.camera.CamActivity;
import com.pridatix.camera.Engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera source on android.hardware.Camera, for devices whose camera2 support is LEGACY. Preview
 * frames (NV21) go to the engine through a reused callback buffer.
 */
public class Camera1Source extends CameraSource implements Camera.PreviewCallback {
	public Camera camera;
	public Engine engine;
	/** The engine reads frames through their address, so they are copied into a direct buffer. */
	public ByteBuffer frameBuffer;

	public Camera1Source(CamActivity activity) {
		super(activity);
		boolean front = false;
		boolean back = false;
		// only the first camera of each facing is used
		for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(id, info);
			boolean isFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			if (isFront ? front : back) continue;
			CameraOption cameraOption = new CameraOption();
			cameraOption.label = String.valueOf(id);
			cameraOption.orientation = info.orientation;
			cameraOption.frontFacing = isFront;
			cameraOptions.add(cameraOption);
			if (isFront) front = true; else back = true;
		}
	}

	@Override
	public void release() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		previewTexture = null;
	}

	/**
	 * @return 0 ok, -1 no camera, -3 platform exception
	 */
	@Override
	public int startPreview(SurfaceTexture texture, int formatIdx) {
		setActive(false);
		previewTexture = texture;
		formatIndex = formatIdx;
		state = 1;
		if (getCameraCount() == 0) {
			return -1;
		}
		try {
			camera = Camera.open(Integer.parseInt(cameraOptions.get(selectedCamera).label));
			Camera.Parameters parameters = camera.getParameters();
			List<PreviewSize> sizeList = new ArrayList<>();
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				sizeList.add(new PreviewSize(size.width, size.height));
			}
			PreviewSize size = choosePreviewSize(sizeList);
			recordSize = size;
			parameters.setPreviewSize(size.width, size.height);
			camera.setParameters(parameters);
			engine = Engine.get(null);
			camera.setPreviewTexture(texture);
			// NV21: a full Y plane, then half as much interleaved chroma
			camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
			frameBuffer = ByteBuffer.allocateDirect(size.width * size.height * 3 / 2);
			camera.setPreviewCallbackWithBuffer(this);
			camera.startPreview();
		} catch (Exception exception) {
			Log.e("Camera1", "open", exception);
			return -3;
		}
		setActive(true);
		return 0;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		frameBuffer.clear();
		frameBuffer.put(data).rewind();
		engine.frame2(frameBuffer, previewSize.width, previewSize.height, previewSize.width);
		cam.addCallbackBuffer(data);
	}
}
