/*
 * Draws the engine's output into a GLSurfaceView: each frame, surface size change and new GL
 * context is passed straight to the engine on the GL thread.
 */
package app.media;

import android.opengl.GLSurfaceView;

import com.pridatix.camera.Engine;
import com.pridatix.camera.GlView;
import com.pridatix.camera.VideoActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the engine's output for the video editor into its GL surface.
 */
public class EngineRenderer implements GLSurfaceView.Renderer {
    public Engine engine;

    public EngineRenderer(VideoActivity activity, GlView glView) {
        this.engine = Engine.get(activity);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Called on the GL thread for every frame the view renders.
        engine.draw();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Passes the new surface size in pixels on to the engine.
        engine.surface(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        // GLSurfaceView calls this whenever a new EGL context is created, before any
        // onSurfaceChanged or onDrawFrame.
        engine.context("");
    }
}
