package app.media;

public final class VideoConfigTask implements Runnable {
	public final VideoRecordRenderer encoder;
	public final int width;
	public final int height;

	public VideoConfigTask(VideoRecordRenderer encoder, int width, int height) {
		this.encoder = encoder;
		this.width = width;
		this.height = height;
	}
	@Override
	public final void run() {
		encoder.width = width;
		encoder.height = height;
		// The bitrate is recalculated from the new size on every run.
		encoder.bitrate = MediaUtils.getBitrate("video/avc", width, height, 30.0f);
		// Release a prepared recorder
		if (encoder.state == 2) {
			encoder.audioRecorder.release();
			encoder.encoder.release();
			encoder.state = 1;
		}
	}

}
