/*
 * When the animation ends, sets the PhotoEngine's pan to 0,0 and its zoom to the value given at
 * construction, so the engine takes the final viewport only after the view animation finishes.
 * Start and repeat events are ignored.
 */
package app.media;

import android.view.animation.Animation;

import com.pridatix.camera.PhotoEngine;

/** Define class that will manipulate viewport arguments of the PhotoEngine. */
public class PanZoomAnimationListener implements Animation.AnimationListener {
    public final PhotoEngine owner;
    public final float zoom;

    public PanZoomAnimationListener(PhotoEngine engine, float zoom) {
        this.owner = engine;
        this.zoom = zoom;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        this.owner.setPanAndZoom(0.f, 0.f, zoom);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }
}
