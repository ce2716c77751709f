/*
 * Sets the renderer's frame size and its video/avc bitrate for 30 fps; a renderer in state 2 also
 * releases its audio recorder and encoder and drops back to state 1.
 */
package app.media;

public final class VideoConfigTask implements Runnable {
	public final VideoRecordRenderer recorder;
	public final int width;
	public final int height;

	public VideoConfigTask(VideoRecordRenderer recorder, int width, int height) {
		this.recorder = recorder;
		this.width = width;
		this.height = height;
	}
	@Override
	public final void run() {
		recorder.width = width;
		recorder.height = height;
		recorder.bitrate = MediaUtils.getBitrate("video/avc", width, height, 30.0f);
		// Release a prepared recorder
		if (recorder.state == 2) {
			recorder.audioRecorder.release();
			recorder.encoder.release();
			recorder.state = 1;
		}
	}

}
