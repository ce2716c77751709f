/*
 * Exercises the photo editor screen under Robolectric. setUp writes a red 64x48 JPEG as
 * original.jpg, each test launches the activity, and the main looper is idled so posted UI work
 * has run before anything is checked. The tests cover the effect menu, the save flow, the open and
 * save error dialogs, and the pinch and pan limits. Engine state is read by reflection from the
 * shadow that Robolectric binds to PhotoEngine.instance. Because the save runs off the main
 * thread, save tests poll with afterSave until an activity start or an error dialog appears.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Size;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import app.media.NewProcess;
import app.media.ZoomAnimation;
import com.pridatix.facewarp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        // As on a device: data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        context = RuntimeEnvironment.getApplication();
        // What GalleryActivity leaves for the editor.
        SavedPhotoActivityTest.writeJpeg(new File(context.getFilesDir(), "original.jpg"), 64, 48);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so dialogs, click callbacks and results
        // posted back from other threads have been handled before a test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<PhotoActivity> launch() {
        // setup() takes the activity through create, start and resume; the idle that follows lets
        // the loaded preview and the menu be in place before the test reads them.
        ActivityController<PhotoActivity> controller =
                Robolectric.buildActivity(PhotoActivity.class, new Intent(context, PhotoActivity.class)).setup();
        idle();
        return controller;
    }

    private static Object engineState(String field) {
        // Shadow.extract returns the Robolectric shadow bound to the engine instance, and the
        // named field is read from that shadow rather than from the engine object.
        return ReflectionHelpers.getField(Shadow.extract(PhotoEngine.instance), field);
    }

    /**
     * Builds one MotionEvent with one pointer per x value, giving the pointers ids 0, 1, 2 and so
     * on, and dispatches it straight to glView.
     */
    private static void touch(PhotoActivity a, int action, float... xs) {
        int n = xs.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // A fixed y keeps every gesture horizontal, so the span between two pointers is just
            // their x distance.
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, device 0, edge flags 0, source 0 and flags 0.
        a.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A two-finger gesture where the first finger stays at x=0 and the second moves from fromSpan
     * to toSpan, so the span changes by the factor toSpan/fromSpan.
     */
    private static void pinch(PhotoActivity a, float fromSpan, float toSpan) {
        touch(a, MotionEvent.ACTION_DOWN, 0);
        // The pointer index 1, shifted into the action's index bits, marks the second finger as
        // the one going down.
        touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, fromSpan);
        // There is one move to fromSpan+100 before the final span; for example, pinch(300, 3000)
        // takes the span from 300 to 400 and then to 3000.
        touch(a, MotionEvent.ACTION_MOVE, 0, fromSpan + 100);
        touch(a, MotionEvent.ACTION_MOVE, 0, toSpan);
        touch(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, toSpan);
        touch(a, MotionEvent.ACTION_UP, 0);
    }

    /** One wait for the save thread; the started activity, if any. */
    private static Intent afterSave(PhotoActivity a) throws InterruptedException {
        // The idle comes first so that a start posted by the save thread reaches the shadow; when
        // nothing has started, the 20 ms sleep gives the thread time before the caller polls
        // again.
        idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        if (next == null) Thread.sleep(20);
        return next;
    }

    private static void assertDialogThenFinish(PhotoActivity a, String tag, String message) {
        // Looks up the dialog fragment by tag, compares its shown message, then presses the
        // positive button and expects that press to finish the activity.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals(message, shadowOf((AlertDialog) dialog.getDialog()).getMessage().toString());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void loadsPicksAnEffectAndSaves() throws Exception {
        PhotoActivity a = launch().get();
        // The preview size equals the 64x48 file written in setUp.
        assertEquals(new Size(64, 48), a.getPreviewSize());
        assertEquals(android.view.View.GONE, a.progressBar.getVisibility());
        LinearLayout menu = a.findViewById(R.id.thumb_menu);
        assertEquals(24, menu.getChildCount());

        // Clicking entry 5 must select it, clear the selection on entry 0, and reach the engine as
        // args.id 5.
        menu.getChildAt(5).performClick();
        assertTrue(menu.getChildAt(5).isSelected());
        assertFalse(menu.getChildAt(0).isSelected());
        assertEquals(5, ((PhotoArgs) engineState("args")).id);

        a.bSave.performClick();
        Intent next = null;
        // At most 200 polls, each idling and then sleeping 20 ms while no activity has started,
        // which gives the save about 4 s.
        for (int i = 0; i < 200 && next == null; i++) {
            next = afterSave(a);
        }
        assertNotNull(next);
        assertEquals(SavedPhotoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new File(context.getFilesDir(), "preview.jpg").getAbsolutePath(), next.getStringExtra("previewPath"));
        assertTrue(a.isFinishing());
        // One save raises the saves counter in the userdata preferences from its default 0 to 1.
        assertEquals(1, context.getSharedPreferences("userdata", Context.MODE_PRIVATE).getInt("saves", 0));

        Uri uri = Uri.parse(next.getStringExtra("uri"));
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The stored name is 8 digits, an underscore and 6 digits, with an optional " (n)"
            // suffix; for example, both 12345678_123456.jpg and 12345678_123456 (2).jpg match.
            assertTrue(c.getString(0).matches("\\d{8}_\\d{6}( \\(\\d+\\))?\\.jpg"));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            Bitmap saved = BitmapFactory.decodeStream(in);
            // The stored image keeps the original's 64x48 size.
            assertEquals(64, saved.getWidth());
            assertEquals(48, saved.getHeight());
        }
    }

    @Test
    public void unreadablePhotoShowsOpenErrorAndDismissFinishes() throws Exception {
        // This overwrites the JPEG from setUp with plain text, which decodes to null because setUp
        // disallows invalid image data.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "original.jpg"))) {
            out.write("not a photo".getBytes());
        }
        assertDialogThenFinish(launch().get(), "openError", context.getString(R.string.msg_err_file_open_photo));
    }

    @Test
    public void failedStoreShowsSaveErrorAndDismissFinishes() throws Exception {
        PhotoActivity a = launch().get();
        a.bSave.performClick();
        // The engine's output is gone before the store copies it.
        assertTrue(new File(context.getFilesDir(), "output.jpg").delete());
        // Every poll must start no activity; the loop ends as soon as the saveError fragment
        // exists, or after 200 tries.
        for (int i = 0; i < 200 && a.getSupportFragmentManager().findFragmentByTag("saveError") == null; i++) {
            assertEquals(null, afterSave(a));
        }
        assertDialogThenFinish(a, "saveError", context.getString(R.string.msg_err_file_save_photo));
    }

    @Test
    public void panAndZoomAreClamped() {
        PhotoActivity a = launch().get();
        // Spreading the fingers from 300 to 3000 px is a factor of 10, yet the zoom stops at 2.
        pinch(a, 300, 3000);
        assertEquals(2f, (float) engineState("zoom"), 0f);

        // Drag far right: the pan stops at the scaled image's overflow past the view.
        float w = a.glView.getWidth(), wFit = Math.min(w, a.glView.getHeight() * 64 / 48f);
        touch(a, MotionEvent.ACTION_DOWN, 0);
        touch(a, MotionEvent.ACTION_MOVE, 5000);
        assertEquals((2 * wFit - w) / 2, (float) engineState("panX"), 0.01f);
        touch(a, MotionEvent.ACTION_UP, 5000);

        // Pinching in stops at 0.9, then animates back to 1, centred.
        pinch(a, 3000, 300);
        // Shrinking the span tenfold still leaves the zoom at the lower bound of 0.9.
        assertEquals(0.9f, (float) engineState("zoom"), 0f);
        Animation anim = a.glView.getAnimation();
        assertTrue(anim instanceof ZoomAnimation);
        Transformation t = new Transformation();
        // Asking the animation for its transformation at time 0 and then at its full duration runs
        // it to the end without waiting on real time.
        anim.getTransformation(0, t);
        anim.getTransformation(anim.getDuration(), t);
        assertEquals(1f, (float) engineState("zoom"), 0f);
        assertEquals(0f, (float) engineState("panX"), 0f);
    }

    @Test
    public void effectIsKeptAcrossLaunches() {
        ActivityController<PhotoActivity> first = launch();
        LinearLayout menu = first.get().findViewById(R.id.thumb_menu);
        // Picks entry 7 and then destroys the activity; the next launch must show 7 as selected
        // both in the menu and in the engine args.
        menu.getChildAt(7).performClick();
        first.pause().stop().destroy();

        PhotoActivity a = launch().get();
        assertEquals(7, a.getSelectedIndex());
        assertTrue(((LinearLayout) a.findViewById(R.id.thumb_menu)).getChildAt(7).isSelected());
        assertEquals(7, ((PhotoArgs) engineState("args")).id);
    }
}
