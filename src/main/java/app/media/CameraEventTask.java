/*
 * Delivers one camera event to the owner's listener on the thread that runs it. EV_STOP calls
 * onCameraError with the event value, and EV_TAKEN calls onPictureTaken.
 */
package app.media;

public class CameraEventTask implements Runnable {

	private static final int EV_STOP = 0;
	private static final int EV_TAKEN = 1;

	public final int eventType;
	public final int eventValue;
	public final Camera2Preview owner;

	public CameraEventTask(Camera2Preview owner, int type, int value) {
		this.owner = owner;
		eventType = type;
		eventValue = value;
	}

	@Override
	public void run() {
		// Any other event type does nothing.
		switch (eventType) {
			case EV_STOP:
				owner.listener.onCameraError(eventValue);
				break;
			case EV_TAKEN:
				owner.listener.onPictureTaken();
				break;
		}
	}
}
