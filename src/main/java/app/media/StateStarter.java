/*
 * Moves the renderer from state 0 to state 1 when run, and throws if it is in any other state, so
 * a second run without a reset fails.
 */
package app.media;

public final class StateStarter implements Runnable {

  public final VideoRecordRenderer target;

  @Override
  public final void run() {
    VideoRecordRenderer recordRenderer = this.target;
    if (recordRenderer.state != 0) {
      throw new RuntimeException("Wrong state " + recordRenderer.state);
    }

    recordRenderer.state = 1;
  }

  public StateStarter(VideoRecordRenderer videoRecordRenderer) {
    this.target = videoRecordRenderer;
  }
}
