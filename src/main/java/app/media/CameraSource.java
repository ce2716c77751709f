package app.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the camera sources: the cameras found, the one selected, the preview sizes, and the
 * listener that hears about them on the main thread.
 */
public abstract class CameraSource {

	public interface CameraListener {
		void onCameraError(int error);

		default void onPictureTaken() {
		}

		void onPreviewStarted();

		void onPreviewSizeChosen(Size size);

		void onCameraSelected(int cameraIndex);
	}

	public static class CameraOption {
		public String label;
		public int orientation;
		public boolean frontFacing;
		public boolean selected;
	}

	public static class PreviewSize {
		public final int width;
		public final int height;

		public PreviewSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public double aspectRatio() {
			return (double) width / height;
		}
	}

	/**
	 * Largest area first.
	 */
	public static class SizeComparator implements Comparator<PreviewSize> {
		@Override
		public int compare(PreviewSize a, PreviewSize b) {
			return Long.compare((long) b.width * b.height, (long) a.width * a.height);
		}
	}

	/**
	 * Sensor aspect (width / height) of each format index: 3:4, 9:16 and 1:1, the square cut from
	 * a 4:3 frame.
	 */
	private static final double[] FORMAT_ASPECTS = {4.0 / 3, 16.0 / 9, 4.0 / 3};

	public final Context context;
	public final List<CameraOption> cameraOptions = new ArrayList<>();
	public int selectedCamera = 0;
	public SurfaceTexture previewTexture;
	public PreviewSize previewSize;
	public PreviewSize recordSize;
	public int formatIndex = 0;
	/** The camera API in use: 1 or 2. */
	public int state = 0;
	public CameraListener listener;
	public final Handler handler = new Handler(Looper.getMainLooper());
	/** Preview heights above this are not chosen. */
	public int maxHeight = Integer.MAX_VALUE;

	public CameraSource(Context context) {
		this.context = context;
	}

	public abstract void release();

	public abstract int startPreview(SurfaceTexture texture, int formatIdx);

	/**
	 * Becoming active tells the listener, on the main thread, that the selected camera runs.
	 */
	public void setActive(boolean active) {
		if (active) {
			final int index = selectedCamera;
			handler.post(() -> {
				listener.onPreviewStarted();
				listener.onCameraSelected(index);
			});
		}
	}

	public int getCameraCount() {
		return cameraOptions.size();
	}

	public boolean isFrontFacing() {
		return !cameraOptions.isEmpty() && cameraOptions.get(selectedCamera).frontFacing;
	}

	/**
	 * The largest size of the format's aspect that is not higher than maxHeight; without one, the
	 * largest size within maxHeight, else the smallest.
	 */
	public PreviewSize choosePreviewSize(List<PreviewSize> sizes) {
		List<PreviewSize> sorted = new ArrayList<>(sizes);
		Collections.sort(sorted, new SizeComparator());
		double aspect = FORMAT_ASPECTS[formatIndex];
		PreviewSize fit = null;
		for (PreviewSize size : sorted) {
			if (size.height > maxHeight) continue;
			if (Math.abs(size.aspectRatio() - aspect) < 0.01) {
				fit = size;
				break;
			}
			if (fit == null) fit = size;
		}
		if (fit == null) fit = sorted.get(sorted.size() - 1);
		previewSize = fit;
		listener.onPreviewSizeChosen(new Size(fit.width, fit.height));
		return fit;
	}

	/**
	 * The target size itself when offered, else the closest in area of the same aspect, else the
	 * closest in area.
	 */
	public PreviewSize chooseBestSize(List<PreviewSize> sizes, PreviewSize target) {
		PreviewSize best = null;
		long bestScore = Long.MAX_VALUE;
		for (PreviewSize size : sizes) {
			long score = Math.abs((long) size.width * size.height - (long) target.width * target.height);
			if (Math.abs(size.aspectRatio() - target.aspectRatio()) >= 0.01) score += Integer.MAX_VALUE;
			if (score < bestScore) {
				best = size;
				bestScore = score;
			}
		}
		return best;
	}
}
