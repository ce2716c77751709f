/*
 * Runs a Camera2 preview. The constructor keeps the first camera of each facing. startPreview
 * starts a background HandlerThread, picks sizes, creates a YUV reader that feeds Engine.frame2
 * and a JPEG reader, and opens the camera. deviceCallback then builds a capture session, and
 * sessionCallback starts a repeating request. A one-permit semaphore is held from just before
 * openCamera until a device callback fires, so release() waits for the open to settle before it
 * closes anything. Errors and JPEG arrivals are posted as CameraEventTask objects for the
 * listener.
 */
package app.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.pridatix.camera.Engine;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class Camera2Preview extends CameraSource {

	public final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(@NonNull CameraCaptureSession session) {
			// cameraDevice is null once onError, onDisconnected or release() has run; a session
			// that arrives after that is not used.
			if (cameraDevice == null) return;
			captureSession = session;
			try {
				// Continuous-video autofocus is requested only when the constructor found that
				// mode in the camera's AF modes and set selected.
				if (cameraOptions.get(selectedCamera).selected) {
					requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
				}

				requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

				// The built request targets the preview surface and the YUV reader, which were
				// added in onOpened. The JPEG surface belongs to the session but not to this
				// repeating request.
				captureRequest = requestBuilder.build();
				captureSession.setRepeatingRequest(captureRequest, captureCallback, backgroundHandler);
			} catch (Exception exception) {
				Log.e("Camera2", "onConfigured", exception);
			}
		}

		@Override
		public void onConfigureFailed(@NonNull CameraCaptureSession session) {
			Log.e("Camera2", "onConfigureFailed");
			// -3 tells the listener that session configuration failed.
			postEvent(EV_STOP, -3);
		}

		@Override
		public void onClosed(@NonNull CameraCaptureSession session) {
			super.onClosed(session);
		}
	};

	public final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			// Returns the permit taken in startPreview before openCamera. Every device callback
			// returns it, so a waiting release() can go on; the device is stored first, so that
			// release() closes it.
			cameraDevice = camera;
			cameraLock.release();
			try {
				// The texture's buffers are sized to previewSize before a Surface is wrapped
				// around it.
				previewTexture.setDefaultBufferSize(previewSize.width, previewSize.height);
				previewSurface = new Surface(previewTexture);
				requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				requestBuilder.addTarget(previewSurface);

				List<Surface> targets = new ArrayList<>();
				targets.add(previewSurface);

				// Adding the YUV reader as a target makes every repeating frame also reach
				// frameListener.
				requestBuilder.addTarget(frameReader.getSurface());
				targets.add(frameReader.getSurface());

				targets.add(jpegReader.getSurface());
				for (Surface target : targets) {
				}

				// With a null handler, session callbacks come on the current thread's looper.
				// onOpened runs on the background thread, so they arrive there as well.
				cameraDevice.createCaptureSession(targets, sessionCallback, null);
			} catch (Exception exception) {
				Log.e("Camera2", "createCaptureSession", exception);
			}
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			// The permit is returned before anything else, and the device is nulled so that
			// onConfigured and release() skip it; -1 is then posted.
			cameraLock.release();
			camera.close();
			cameraDevice = null;
			postEvent(EV_STOP, -1);
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			cameraLock.release();
			camera.close();
			cameraDevice = null;
			// EV_STOP carries the CameraDevice error code here. onDisconnected posts -1, a
			// failed JPEG capture -2 and a failed session configuration -3.
			postEvent(EV_STOP, error);
		}
	};

	/**
	 * These codes must match those in CameraEventTask: EV_STOP reaches onCameraError with the
	 * event value, and EV_TAKEN reaches onPictureTaken.
	 */
	private static final int EV_STOP = 0;
	private static final int EV_TAKEN = 1;

	public CameraCaptureSession captureSession = null;
	public CaptureRequest.Builder requestBuilder;
	public CaptureRequest captureRequest;
	public CameraDevice cameraDevice = null;
	public String cameraId = null;

	/**
	 * Starts with its single permit free; startPreview takes it and a device callback or a failed
	 * open returns it.
	 */
	public Semaphore cameraLock = new Semaphore(1);
	public HandlerThread backgroundThread;
	public Handler backgroundHandler;

	public Surface previewSurface = null;
	public ImageReader frameReader;
	public ImageReader jpegReader;
	public Engine engine;

	public Camera2Preview(Context context) {
		super(context);

		CameraCaptureSession.CaptureCallback jpegCallback = new CameraCaptureSession.CaptureCallback() {

			@Override
			public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
				Log.e("Camera2", "Jpeg: request completed " + request);
			}

			@Override
			public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {

			}

			@Override
			public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
				Log.e("Camera2", "Jpeg: request failed " + request);
				postEvent(EV_STOP, -2);
			}
		};

		// Scans every camera ID in order. An exception on any camera, such as a missing
		// characteristic that fails to unbox, ends the scan but keeps the options already added.
		CameraManager manager = (CameraManager) this.context.getSystemService(Context.CAMERA_SERVICE);
		try {
			boolean front = false;
			boolean back = false;
			for (String id : manager.getCameraIdList()) {
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
				int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				int ori = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
				boolean hasAF = false;
				int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
				for (int afMode : afModes) {
					if (afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
						hasAF = true;
					}
				}

				// only the first camera of each facing is used
				boolean isFront = facing == CameraMetadata.LENS_FACING_FRONT;
				// Any camera that is not front-facing counts as back. For example, IDs 0 (back), 1
				// (front) and 2 (back) give options for 0 and 1 only.
				if (isFront) {
					if (front) continue;
				} else {
					if (back) continue;
				}
				CameraOption cameraOption = new CameraOption();
				cameraOption.label = id;
				cameraOption.orientation = ori;
				cameraOption.frontFacing = isFront;
				cameraOption.selected = hasAF;
				cameraOptions.add(cameraOption);
				if (cameraOption.frontFacing) {
					front = true;
				} else {
					back = true;
				}
			}
		} catch (Exception exception) {
			Log.e("Camera2", "findCameras", exception);
		}
	}

	@Override
	public void release() {
		boolean locked = false;
		try {
			// Waits up to 3.5 s for a pending open to settle. Without the permit it still closes
			// everything, and it returns the permit in finally only if the permit was taken.
			locked = cameraLock.tryAcquire(3500, TimeUnit.MILLISECONDS);
			if (!locked) Log.e("Camera2", "Could not get camera semaphore on close");

			// The session is closed before the device, and the readers and surface are closed
			// after the device is gone.
			if (captureSession != null) {
				captureSession.close();
				captureSession = null;
			}

			if (cameraDevice != null) {
				cameraDevice.close();
				cameraDevice = null;
			}

			if (frameReader != null) {
				frameReader.close();
				frameReader = null;
			}

			if (jpegReader != null) {
				jpegReader.close();
				jpegReader = null;
			}

			if (previewSurface != null) {
				previewSurface.release();
				previewSurface = null;
			}
		} catch (InterruptedException exception) {
			// Interruption while waiting is rethrown unchecked. The finally block still runs
			// first.
			throw new RuntimeException("Interrupted while trying to lock camera on close.", exception);
		} finally {
			if (locked) cameraLock.release();
		}

		if (backgroundThread != null) {
			// Stopped only after the camera objects are closed. quitSafely lets messages that are
			// already due run, and join waits for the thread to end.
			backgroundThread.quitSafely();
			try {
				backgroundThread.join();
			} catch (InterruptedException exception) {
				Log.e("Camera2", "stopBackgroundThread", exception);
			}
			backgroundThread = null;
			backgroundHandler = null;
		}
		// The texture is only dropped here, not released.
		previewTexture = null;
	}

	/**
	 *
	 * @param texture preview target
	 * @param formatIdx format index
	 * @return 0 ok, -1 no camera, -2 preconfig, -3 platform exception
	 */
	@Override
	public int startPreview(SurfaceTexture texture, int formatIdx) {
		setActive(false);

		previewTexture = texture;
		formatIndex = formatIdx;
		state = 2;

		boolean configured;

		int result;
		// Returns before the background thread exists, so there is nothing to stop.
		if (getCameraCount() == 0) {
			return -1;
		}

		// The readers and the camera deliver their callbacks on this thread.
		backgroundThread = new HandlerThread("CameraBackground");
		backgroundThread.getId();
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());

		// selectedCamera indexes cameraOptions, whose label holds the camera ID.
		cameraId = cameraOptions.get(selectedCamera).label;
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

		try {
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// A target size is chosen from the sizes that a SurfaceTexture can receive, and the
			// YUV and JPEG sizes are matched to it.
			List<PreviewSize> sizeList = toSizeList(configurationMap.getOutputSizes(SurfaceTexture.class));
			PreviewSize targetSize = choosePreviewSize(sizeList);
			engine = Engine.get(null);

			sizeList = toSizeList(configurationMap.getOutputSizes(ImageFormat.YUV_420_888));
			PreviewSize frameSize = chooseBestSize(sizeList, targetSize);
			// Holds up to 2 YUV images at once.
			frameReader = ImageReader.newInstance(frameSize.width, frameSize.height, ImageFormat.YUV_420_888, 2);
			frameReader.setOnImageAvailableListener(frameListener, backgroundHandler);
			// frameListener drops any frame whose size differs from recordSize.
			recordSize = frameSize;

			// JPEG与预览宽高比相同，高度不超过2160
			sizeList = toSizeList(configurationMap.getOutputSizes(ImageFormat.JPEG));
			// Sizes are taken in SizeComparator order, and the first one that qualifies is used.
			Collections.sort(sizeList, new SizeComparator());
			PreviewSize size = null;
			for (PreviewSize jpegSize : sizeList) {
				if (jpegSize.aspectRatio() == targetSize.aspectRatio() && jpegSize.height <= 2160) {
					size = jpegSize;
					break;
				}
			}
			if (size == null)
				throw new RuntimeException("No matching buffer size");
			// Holds a single JPEG image.
			jpegReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 1);
			jpegReader.setOnImageAvailableListener(jpegListener, backgroundHandler);
			configured = true;
		} catch (Exception exception) {
			configured = false;
			Log.e("Camera2", "preConfig", exception);
		}

		if (!configured) {
			return -2;
		}

		manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		result = 0;
		boolean locked = false;
		try {
			// deviceCallback returns this permit, or the catch below when openCamera throws. A
			// 2.5 s timeout yields -3.
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
				throw new RuntimeException("camera timeout");
			}
			locked = true;
			manager.openCamera(cameraId, deviceCallback, backgroundHandler);
		} catch (SecurityException securityException) {
			Log.e("Camera2", "open", securityException);
			result = -3;
		} catch (Exception exception) {
			Log.e("Camera2", "open", exception);
			result = -3;
		}
		// On success the permit stays taken until deviceCallback returns it; on failure it is
		// returned here.
		if (result != 0 && locked) cameraLock.release();

		// The active flag is set only after openCamera returned without an exception.
		if (result == 0) {
			setActive(true);
		}

		return result;
	}

	/**
	 * Keeps the width, height and order of the platform sizes. An empty array gives an empty list,
	 * and a null array throws, which startPreview turns into -2.
	 */
	public List<PreviewSize> toSizeList(Size[] sizes) {
		List<PreviewSize> res = new ArrayList<>(sizes.length);
		for (int i = 0; i < sizes.length; ++i) {
			res.add(new PreviewSize(sizes[i].getWidth(), sizes[i].getHeight()));
		}
		return res;
	}

	public CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
		}

		@Override
		public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
			// Preview capture failures are only logged; no event is posted, so the repeating
			// request keeps running.
			Log.e("Camera2", "Preview: request failed " + request);
		}

		@Override
		public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
		}
	};

	public final ImageReader.OnImageAvailableListener frameListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			Image image = reader.acquireNextImage();
			int width = image.getWidth();
			int height = image.getHeight();
			// recordSize was set in startPreview from the YUV reader size.
			if (width != recordSize.width || height != recordSize.height) {
				Log.e("Camera2", "Wrong size buffer received");
				image.close();
				return;
			}

			Image.Plane[] planes = image.getPlanes();
			if (planes.length < 0) {
				Log.e("Camera2", "Invalid buffer received, planes " + planes.length);
				image.close();
				return;
			}
			// Only plane 0, the Y plane of YUV_420_888, reaches the engine, with its row stride,
			// which can exceed width.
			int rowStride = planes[0].getRowStride();
			int pixelStride = planes[0].getPixelStride();
			if (pixelStride > 1) {
				throw new RuntimeException("Unexpected pixel stride " + pixelStride);
			}

			engine.frame2(planes[0].getBuffer(), width, height, rowStride);
			// Closing makes the plane buffers invalid, so frame2 must be done with the buffer
			// before it returns.
			image.close();
		}
	};

	public final ImageReader.OnImageAvailableListener jpegListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			Image image = reader.acquireNextImage();
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			byte[] ima = new byte[buffer.remaining()];
			image.close();
			// Posted after the image is closed, with value 0.
			postEvent(EV_TAKEN, 0);
		}
	};

	public void postEvent(int type, int value) {
		// The listener runs on the thread behind handler, not on the camera background thread.
		handler.post(new CameraEventTask(this, type, value));
	}
}
