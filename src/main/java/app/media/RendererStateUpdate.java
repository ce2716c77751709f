package app.media;

/**
 * Runs on the GL thread: asks the renderer to take a photo (mode 0) or record a video (mode 1)
 * into path on its next frame.
 */
public final class RendererStateUpdate implements Runnable {
	public final VideoRecordRenderer renderer;
	public final int mode;
	public final String path;
	public final boolean landscape;

	public RendererStateUpdate(VideoRecordRenderer renderer, int mode, String path, boolean landscape) {
		this.renderer = renderer;
		this.mode = mode;
		this.path = path;
		this.landscape = landscape;
	}

	@Override
	public final void run() {
		renderer.recordMode = mode;
		renderer.outputPath = path;
		renderer.landscape = landscape;
		renderer.state = 3;
	}
}
