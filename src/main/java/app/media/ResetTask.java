/*
 * Returns a VideoRecordRenderer to state 0: a recording in state 4 is stopped and its file
 * deleted, then audio, encoder and engine are released and the size reset.
 */
package app.media;

import java.io.File;

public final class ResetTask implements Runnable {
	public final VideoRecordRenderer recorder;

	public ResetTask(VideoRecordRenderer renderer) {
		this.recorder = renderer;
	}

	@Override
	public final void run() {
		// Discard a recording in progress
		if (recorder.state == 4) {
			recorder.audioRecorder.stop();
			recorder.encoder.stop();
			new File(recorder.outputPath).delete();
			recorder.outputPath = null;
		}
		recorder.audioRecorder.release();
		recorder.encoder.release();
		recorder.height = 0;
		recorder.width = 0;
		recorder.state = 0;
		recorder.engine.release();
		recorder.surfaceReady = true;
	}
}
