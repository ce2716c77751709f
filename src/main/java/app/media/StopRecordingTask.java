/*
 * Sets the renderer's stopRequested flag, but only while its state is 4 and recordMode is 1.
 */
package app.media;

public final class StopRecordingTask implements Runnable {
	public final VideoRecordRenderer recorder;

	public StopRecordingTask(VideoRecordRenderer renderer) {
		this.recorder = renderer;
	}
	@Override
	public final void run() {
		if (recorder.state == 4 && recorder.recordMode == 1) {
			recorder.stopRequested = true;
		}
	}


}
