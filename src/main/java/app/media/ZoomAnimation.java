package app.media;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.pridatix.camera.PhotoActivity;

/** Animates the engine's zoom from one scale to another, centred, one step per frame. */
public class ZoomAnimation extends Animation {
    public final float from;
    public final float to;
    public final PhotoActivity activity;

    public ZoomAnimation(float from, float to, PhotoActivity activity) {
        this.from = from;
        this.to = to;
        this.activity = activity;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        activity.engine.setPanAndZoom(0.f, 0.f, from + (to - from) * interpolatedTime);
        activity.refresh();
    }
}
