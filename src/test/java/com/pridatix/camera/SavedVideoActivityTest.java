/*
 * Exercises the screen shown after a video is saved: its playback controls, the voice (pitch)
 * dialog, and saving a voice-changed copy. putVideo copies a bundled clip.mp4 into the media store
 * and registers pass-through AAC decoder and encoder codecs that work in 2048-byte blocks. launch
 * then serves one video track and one mono audio track for the uri through ShadowTrackExtractor,
 * and waits until the activity has its video info or shows an Error dialog. Loading and saving run
 * off the main thread, so waitFor alternates between idling the main looper and sleeping until its
 * condition holds.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.media.AudioTranscoder;
import app.media.MediaUtils;
import app.media.NewProcess;
import app.media.ShadowTrackExtractor;
import app.media.YesNoDialog;

import com.pridatix.facewarp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTrackExtractor.class)
public class SavedVideoActivityTest {
    private static final String AAC = "audio/mp4a-latm";
    private static final int BLOCK = 2048; // 1024 16-bit samples, the block the audio code works in
    private static final byte[] VIDEO_SAMPLE = new byte[100];
    /**
     * Filled in putVideo with a ramp of 1024 shorts, which is exactly one 2048-byte block.
     */
    private static final byte[] PCM = new byte[BLOCK];

    private Context context;
    private Uri uri;
    private ActivityController<SavedVideoActivity> controller;
    private SavedVideoActivity activity;

    @Before
    public void putVideo() throws Exception {
        NewProcess.start();
        context = RuntimeEnvironment.getApplication();
        File clip = new File(context.getFilesDir(), "clip.mp4");
        try (InputStream in = getClass().getResourceAsStream("/video/clip.mp4")) {
            Files.copy(in, clip.toPath());
        }
        uri = MediaUtils.insertMedia(context, 1, clip.getPath(), "clip.mp4");
        // The device's AAC codecs, as blocks of PCM passed through.
        ShadowMediaCodec.CodecConfig pcm = new ShadowMediaCodec.CodecConfig(BLOCK, BLOCK, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(AAC, pcm);
        ShadowMediaCodec.addEncoder(AAC, pcm);
        // The shorts are written in native byte order; ramp(1024) fills all 2048 bytes of PCM.
        ByteBuffer.wrap(PCM).order(ByteOrder.nativeOrder()).asShortBuffer().put(ramp(1024));
    }

    private static short[] ramp(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) i;
        return s;
    }

    /** The tracks the device's extractor (the test shadow) serves for the clip: 1 s of video and of mono AAC. */
    private void launch(boolean withDuration) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 32, 32);
        // Without KEY_DURATION the screen has no length to show, which noDurationShowsError
        // depends on.
        if (withDuration) video.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        // The video track has 5 samples of 100 bytes spaced 200,000 µs apart, and the audio track
        // has 4 PCM blocks spaced 128,000 µs apart.
        ShadowTrackExtractor.addTrack(uri, video, VIDEO_SAMPLE, 5, 200_000);
        ShadowTrackExtractor.addTrack(uri, MediaFormat.createAudioFormat(AAC, 8000, 1), PCM, 4, 128_000);
        Intent intent = new Intent(context, SavedVideoActivity.class)
                .putExtra("uri", uri.toString()).putExtra("isMuted", false);
        controller = Robolectric.buildActivity(SavedVideoActivity.class, intent).setup();
        activity = controller.get();
        // Waiting for either outcome lets the tests with and without a duration share this launch.
        waitFor(() -> activity.videoInfo != null || dialog("Error") != null);
    }

    @After
    public void close() {
        // The activity is torn down only if a test launched it, so no screen stays alive into the
        // next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    private void waitFor(BooleanSupplier done) {
        // At most 500 rounds of an idle plus a 10 ms sleep, about 5 s, before the test fails with
        // "timed out".
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int color(View view) {
        // The buttons show their state through the color of a GradientDrawable background, read
        // here as its default color.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private int videos() {
        // Counts every video on the volume MediaUtils reports, not only the launched uri.
        Uri all = MediaStore.Video.Media.getContentUri(MediaUtils.getVolumeName());
        try (Cursor c = context.getContentResolver().query(all, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Voice dialog, pitch 750 of 1000 (factor 1.5), then its save button; the end of the save still waits on the main looper. */
    private void saveWithPitch() {
        click(activity.bAudio);
        // Calls the dialog's seek listener directly with fromUser true, as if the user had moved
        // the bar.
        activity.audioDialog.onProgressChanged(activity.audioDialog.pitchBar, 750, true);
        activity.audioDialog.saveButton.performClick();
        // Runs pending fragment transactions so the progress dialog is attached before the caller
        // looks for it.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void opensWithDurationAndPlays() {
        launch(true);
        // A duration of 1,000,000 µs is shown as 00:01, and the position starts at 00:00.
        assertEquals("00:01", activity.durationText.getText().toString());
        assertEquals("00:00", activity.tPosition.getText().toString());
        assertEquals(View.VISIBLE, activity.bAudio.getVisibility());
        assertTrue(activity.getPlayer().getPlayWhenReady());
    }

    @Test
    public void noDurationShowsError() {
        launch(false);
        assertNotNull(dialog("Error"));
        assertNull(activity.getPlayer());
    }

    @Test
    public void playPauseAndMute() {
        launch(true);
        assertEquals(2131165328, R.drawable.ovl_button_pause);
        assertEquals(context.getColor(R.color.ovl_pause), color(activity.findViewById(R.id.play)));
        assertEquals(context.getColor(R.color.ovl_sound_on), color(activity.findViewById(R.id.mute)));
        // Clicking play pauses the player and switches the play button to its play color; mute
        // then sets the volume to 0 and shows the sound-off color.
        click(activity.findViewById(R.id.play));
        assertFalse(activity.getPlayer().getPlayWhenReady());
        assertEquals(context.getColor(R.color.ovl_play), color(activity.findViewById(R.id.play)));
        click(activity.findViewById(R.id.mute));
        assertEquals(0f, activity.getPlayer().getVolume(), 0f);
        assertEquals(context.getColor(R.color.ovl_sound_off), color(activity.findViewById(R.id.mute)));
    }

    @Test
    public void seekBarSeeksPlayer() {
        launch(true);
        // Progress 750 is taken as milliseconds, so the player lands at position 750.
        activity.onProgressChanged(activity.seekBar, 750, true);
        assertEquals(750, activity.getPlayer().getCurrentPosition());
    }

    @Test
    public void voiceDialogPreviewsPitch() {
        launch(true);
        click(activity.bAudio);
        assertNotNull(dialog("dlgAudioPlayer"));
        assertTrue(activity.audioPlayer.playing);
        activity.audioDialog.onProgressChanged(activity.audioDialog.pitchBar, 750, true);
        // The preview player takes the new pitch at once, before anything is saved.
        assertEquals(1.5f, activity.audioPlayer.pitch, 0f);
    }

    @Test
    public void saveStoresVoiceChangedVideo() throws Exception {
        launch(true);
        saveWithPitch();
        assertNotNull(dialog("dlgSaveProgress"));
        // The save is done once the activity has switched to a new uri.
        waitFor(() -> !uri.equals(activity.getVideoUri()));
        assertNull(dialog("dlgSaveProgress"));
        // The save inserts a second video and queues the original uri for deletion instead of
        // removing it at once.
        assertEquals(2, videos());
        assertTrue(activity.getPendingDeletes().contains(uri));
        byte[] saved;
        try (InputStream in = context.getContentResolver().openInputStream(activity.getVideoUri())) {
            saved = in.readAllBytes();
        }
        // Every sample is in the output, and the audio went through the effect at 1.5.
        assertEquals(5 * VIDEO_SAMPLE.length + 4 * BLOCK, saved.length);
        // The first 16 bytes of the ramp, samples 0 to 7, are not found anywhere in the output, so
        // the audio bytes were changed on the way through.
        assertFalse(new String(saved, "ISO-8859-1").contains(new String(PCM, 0, 16, "ISO-8859-1")));
        // The intermediate edited file is gone once the copy is stored.
        assertFalse(new File(activity.getEditedFilePath()).exists());
    }

    @Test
    public void cancelStopsSaving() throws Exception {
        launch(true);
        // The save's demuxer waits after its last sample, its output begun, until the cancel asks it to stop.
        ShadowTrackExtractor.holdAtEnd("DemuxThread", () -> ReflectionHelpers.<AudioTranscoder>getField(activity, "audioProcessor").stopRequested);
        saveWithPitch();
        // Cancel is pressed only once the demuxer is held and the edited file exists, so it meets
        // a save that is already writing.
        waitFor(() -> ShadowTrackExtractor.held() && new File(activity.getEditedFilePath()).exists());
        click(activity.saveDialog.getView().findViewById(R.id.cancel));
        // The cancel set stopRequested, which is what let the held demuxer go.
        assertTrue(ShadowTrackExtractor.released());
        assertNull(dialog("dlgSaveProgress"));
        // The stopped save still hands on its file, which the cancel deleted: wait until that ends.
        waitFor(() -> !uri.equals(activity.getVideoUri())
                || ShadowLog.getLogsForTag(activity.getTAG()).stream().anyMatch(l -> l.msg.equals("saveDone: saving failed")));
        // After the cancel, the edited file is gone, no second video was stored, and the screen
        // still shows the original uri.
        assertFalse(new File(activity.getEditedFilePath()).exists());
        assertEquals(1, videos());
        assertEquals(uri, activity.getVideoUri());
    }

    @Test
    public void failedOpenSavesNothing() {
        launch(true);
        // With the tracks removed, the save fails while opening: no progress dialog stays up and a
        // toast reports the error.
        ShadowTrackExtractor.remove(uri);
        saveWithPitch();
        assertNull(dialog("dlgSaveProgress"));
        assertEquals(context.getString(R.string.voice_save_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getEditedFilePath()).exists());
    }

    /** The output file cannot be created (a folder holds its name): the save ends with its error, and nothing is stored. */
    @Test
    public void unwritableOutputShowsError() throws Exception {
        launch(true);
        File output = new File(activity.getEditedFilePath());
        // Creating output/x turns the output path into a directory.
        assertTrue(new File(output, "x").mkdirs());
        saveWithPitch();
        waitFor(() -> dialog("dlgSaveProgress") == null);
        assertEquals(context.getString(R.string.voice_save_error), ShadowToast.getTextOfLatestToast());
        // Nothing new reaches the media store, and the screen keeps the original uri.
        assertEquals(1, videos());
        assertEquals(uri, activity.getVideoUri());
    }

    /** From its second buffer on, the decoder hands back two blocks at once (the first was one): all of it is saved. */
    @Test
    public void saveTakesLargerDecodedBuffers() throws Exception {
        // The decoder takes 2048-byte inputs and has 4096 bytes of output room; onConfigured
        // resets the counter, so each configured decoder starts with a single block.
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(BLOCK, 2 * BLOCK, new ShadowMediaCodec.CodecConfig.Codec() {
            int decoded;

            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // The first call copies one block, and every later call copies the same block
                // twice: put(in.duplicate()) reads a copy without moving in's position, so the
                // second put reads the same bytes again.
                if (decoded++ > 0) out.put(in.duplicate());
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                decoded = 0;
            }
        }));
        // The encoder takes 4096-byte inputs, so a doubled decoded buffer fits into one input.
        ShadowMediaCodec.addEncoder(AAC, new ShadowMediaCodec.CodecConfig(2 * BLOCK, 2 * BLOCK, (in, out) -> out.put(in)));
        launch(true);
        saveWithPitch();
        waitFor(() -> !uri.equals(activity.getVideoUri()));
        try (InputStream in = context.getContentResolver().openInputStream(activity.getVideoUri())) {
            // The 4 blocks read decode to 1 + 2 + 2 + 2 = 7 blocks, so the file is 500 + 7 × 2048
            // = 14,836 bytes.
            assertEquals(5 * VIDEO_SAMPLE.length + 7 * BLOCK, in.readAllBytes().length);
        }
    }

    @Test
    public void shareGivesChooser() {
        launch(true);
        click(activity.findViewById(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The send type matches the video track's mime, video/avc.
        assertEquals("video/avc", send.getType());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void deleteWithYesRemovesAndFinishes() {
        launch(true);
        click(activity.findViewById(R.id.delete));
        YesNoDialog dialog = (YesNoDialog) dialog("dlgYesNo");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes removes the only stored video from the media store.
        assertEquals(0, videos());
        assertTrue(activity.isFinishing());
    }
}
