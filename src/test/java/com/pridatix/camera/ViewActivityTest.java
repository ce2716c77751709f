/*
 * Robolectric tests of ViewActivity. Each test makes a gallery entry with galleryEntry and opens
 * the activity through launch, passing that entry's uri and a private file path as extras. The
 * tests cover showing an image, saving a pitch-shifted voice as a new gallery entry, the load
 * error for a video with no sound, and deleting after the yes/no dialog. Voice work finishes on
 * the activity's own threads, so those tests poll with await, which sleeps and advances the main
 * looper between checks. setUp calls NewProcess.start before every test.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.DialogFragment;

import com.pridatix.facewarp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.media.MediaUtils;
import app.media.NewProcess;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {
    private Context context;

    @Before
    public void setUp() {
        // The application context is used both to build intents and to reach the content resolver
        // that holds the gallery entries.
        context = RuntimeEnvironment.getApplication();
        NewProcess.start();
    }

    /** Runs the main looper until done holds, while the activity's threads work. */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls for at most 500 rounds, each sleeping 10 ms of real time and then running 10 ms of
        // queued main-looper work, so a condition gets about five seconds to hold. The final
        // assert fails the test if it still does not.
        for (int i = 0; i < 500 && !done.call(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.call());
    }

    /** A gallery entry made from a real file, as the app stores it; returns its uri. */
    static Uri galleryEntry(Context context, int mediaType, String name, byte[] data) throws Exception {
        // The source copy goes into the cache directory with a "src_" prefix, so it cannot clash
        // with the private path the activity is given.
        File file = new File(context.getCacheDir(), "src_" + name);
        Files.write(file.toPath(), data);
        return MediaUtils.insertMedia(context, mediaType, file.getPath(), name);
    }

    ActivityController<ViewActivity> launch(Uri uri, String privatePath) {
        Intent intent = new Intent(context, ViewActivity.class);
        intent.putExtra("uri", uri.toString());
        intent.putExtra("privatePath", privatePath);
        // setup() drives the activity through create, start and resume, so its views exist when
        // the test looks them up.
        return Robolectric.buildActivity(ViewActivity.class, intent).setup();
    }

    @Test
    public void showsTheImage() throws Exception {
        // The same JPEG bytes serve as both the private file and the gallery entry, so the decoded
        // 40 by 30 size can come from either.
        File jpg = new File(MediaUtils.getTempMediaPath(context, "image.jpg"));
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = galleryEntry(context, 0, "a.jpg", Files.readAllBytes(jpg.toPath()));
        ViewActivity activity = launch(uri, jpg.getPath()).get();
        ImageView image = activity.findViewById(R.id.view_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(30, shown.getHeight());
    }

    @Test
    public void voicePitchIsSavedAsNewGalleryEntry() throws Exception {
        String path = MediaUtils.getTempMediaPath(context, "video.mp4");
        byte[] video = new byte[] {1, 2, 3, 4};
        Files.write(new File(path).toPath(), video);
        // The extractor stand-in serves a mono 16-bit voice of 3000 samples 0, 1, 2..., and the video.
        ByteBuffer pcm = ByteBuffer.allocate(6000).order(ByteOrder.nativeOrder());
        for (short i = 0; pcm.hasRemaining(); ++i)
            pcm.putShort(i);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/raw", 44100, 1);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), audio, pcm.array());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
            MediaFormat.createVideoFormat("video/avc", 16, 16), video);
        Uri original = galleryEntry(context, 1, "v.mp4", video);

        ViewActivity activity = launch(original, path).get();
        activity.findViewById(R.id.voice_fx).performClick();
        // The voice must be split into three frames and the progress indicator hidden before the
        // pitch control is used.
        await(() -> activity.audioFrames.size() == 3 && !activity.progressVisible);

        SeekBar pitch = activity.findViewById(R.id.voice_pitch);
        pitch.setProgress(100);
        // setProgress alone is not relied on to reach the listener, so the test calls it directly
        // with fromUser true. Progress 100 is expected to give a pitch of 2.0.
        shadowOf(pitch).getOnSeekBarChangeListener().onProgressChanged(pitch, 100, true);
        assertEquals(2.0f, activity.fxProcessor.pitch, 0f);

        activity.findViewById(R.id.voice_ok).performClick();
        // This compares references, so it waits until the activity has replaced voiceUri with a
        // different object than originalUri.
        await(() -> activity.voiceUri != activity.originalUri);
        assertNotEquals(original, activity.voiceUri);
        assertNull(activity.editedPath);
        // The private copy is now the saved video: the voice an octave up (sample i takes 2i),
        // then the video.
        ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath()))
            .order(ByteOrder.nativeOrder());
        // Byte offset 6 is sample 3. Raised an octave, it holds 2 × 3 = 6.
        assertEquals(6, saved.getShort(6));
        // Three frames of 1024 two-byte samples make 6144 bytes, so the 3000 samples are padded
        // up. With the 4 video bytes the total is 6148.
        assertEquals(3 * 1024 * 2 + video.length, saved.capacity());
        // The new entry must be findable through the resolver, proving it was stored and not only
        // named.
        try (Cursor c = context.getContentResolver().query(activity.voiceUri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
        }
        // Finishing here stops the activity before the next test runs.
        activity.finish();
    }

    @Test
    public void videoWithoutSoundShowsTheLoadError() throws Exception {
        String path = MediaUtils.getTempMediaPath(context, "video.mp4");
        // No extractor track is registered for this one-byte file, so loading a voice from it must
        // fail.
        Files.write(new File(path).toPath(), new byte[] {1});
        ViewActivity activity = launch(galleryEntry(context, 1, "w.mp4", new byte[] {1}), path).get();
        activity.findViewById(R.id.voice_fx).performClick();
        // A failed load is expected to leave voice mode, show the load-error toast, keep the voice
        // button visible and leave audioFrames null.
        await(() -> !activity.voiceMode);
        assertEquals(context.getString(R.string.voice_load_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.voice_fx).getVisibility());
        assertNull(activity.audioFrames);
    }

    @Test
    public void deleteAfterYesRemovesTheEntry() throws Exception {
        File jpg = new File(MediaUtils.getTempMediaPath(context, "image.jpg"));
        Files.write(jpg.toPath(), new byte[] {1});
        Uri uri = galleryEntry(context, 0, "b.jpg", new byte[] {1});
        ViewActivity activity = launch(uri, jpg.getPath()).get();
        activity.findViewById(R.id.delete).performClick();
        // Idling runs the pending fragment transaction, so the "dlgYesNo" dialog exists before the
        // test looks it up and clicks its positive button.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
            .findFragmentByTag("dlgYesNo");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            // A deleted item may give either no cursor or an empty one, so both count as removed.
            assertTrue(c == null || !c.moveToFirst());
        }
    }
}
