/*
 * Drives the video editor through opening, trimming, playback, effects and saving. setUp reads the
 * bundled clip bytes and registers fake AVC codecs, both under their names in the codec list and
 * by mime type. store writes the bytes into the media store and gives that uri an extractor track
 * and a first frame. Tests open the activity with the uri, then use await to wait for the first
 * frame, the thumbnails, playback or the background save; await idles the main looper in 10 ms
 * steps with short real sleeps, for up to 20 s. Save tests work on the static
 * VideoEncoder.instance directly, feeding its encoder's input buffers and checking its state, and
 * tearDown releases that shared instance after each test.
 */
package com.pridatix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.media.MediaUtils;
import app.media.NewProcess;
import app.media.SavingDialog;
import app.media.ShadowTrackExtractor;
import app.media.VideoEncoder;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The video editor as the gallery opens it, on a real MP4 (1280x720, 2 s) stored in the media-store
 * stand-in. Robolectric does not decode: its MediaExtractor, MediaMetadataRetriever and MediaCodec
 * shadows are given this file's track, a first frame and pass-through AVC codecs.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private Context ctx;
    private byte[] mp4;
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;

    @Before
    public void setUp() throws Exception {
        NewProcess.start();
        ctx = RuntimeEnvironment.getApplication();
        try (InputStream in = getClass().getResourceAsStream("/video/clip.mp4")) {
            mp4 = in.readAllBytes();
        }
        // The loop runs once for the decoder and once for the encoder. Each is listed under its
        // own name with the flexible YUV420 color format and backed by a pass-through codec with
        // 200,000-byte buffers.
        for (boolean encoder : new boolean[] {false, true}) {
            String name = encoder ? "fake.avc.encoder" : "fake.avc.decoder";
            MediaFormat type = new MediaFormat();
            type.setString(MediaFormat.KEY_MIME, "video/avc");
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(type).setIsEncoder(encoder)
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                            .build()).build());
            ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> out.put(in));
            if (encoder) ShadowMediaCodec.addEncoder(name, config); else ShadowMediaCodec.addDecoder(name, config);
        }
        // By type: the save's encoder, and its decoder, whose small buffers split the track into more
        // samples than it holds, so that the shadow extractor (which never reports the end) is not
        // read past it before the save ends.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(200_000, 200_000, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        // The activity is destroyed before the shared encoder is released, and each step is
        // skipped when there is nothing to release.
        if (controller != null) controller.pause().stop().destroy();
        if (VideoEncoder.instance != null) VideoEncoder.instance.release();
    }

    /**
     * durationUs goes into the track's format, and a duration of 0 or less registers no track at
     * all. When withFrame is set, a blue 160x90 frame is stored at time 0 for the thumbnails.
     */
    private Uri store(long durationUs, boolean withFrame) throws Exception {
        File file = new File(ctx.getFilesDir(), "clip.mp4");
        Files.write(file.toPath(), mp4);
        Uri uri = MediaUtils.insertMedia(ctx, 1, file.getPath(), "clip.mp4");
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 5);
        // The extractor shadow is keyed by a DataSource built from the same context and uri that
        // the activity opens.
        if (durationUs > 0) ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri), format, mp4);
        if (withFrame) {
            Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            ShadowMediaMetadataRetriever.addFrame(ctx, uri, 0, frame);
        }
        return uri;
    }

    private void open(Uri uri) {
        Intent intent = new Intent(ctx, VideoActivity.class).putExtra("uri", uri.toString());
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        activity = controller.get();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is 20 s of wall-clock time; each round moves the looper's clock ahead 10 ms
        // so that delayed main-thread posts run, then sleeps 2 ms so background threads can
        // progress.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }

    /** Opens the stored clip and waits for the player's first frame, which uncovers the trim controls. */
    private void openReady() throws Exception {
        open(store(2_000_000, true));
        await(() -> activity.trimViewCover.getVisibility() == View.GONE);
    }

    /**
     * Presses at x=100, moves twice to 100+dx with an idle after each move, then releases at
     * 100+dx.
     */
    private void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int i = 0; i < 2; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    @Test
    public void openFillsStripAndTimes() throws Exception {
        openReady();
        // The strip has more than one thumbnail time, and the adapter shows exactly one item per
        // time.
        assertTrue(activity.thumbTimes.size() > 1);
        assertEquals(activity.thumbTimes.size(), activity.trimViewAdapter.getItemCount());
        // The thumbnail at key 0 comes from the blue frame stored at time 0, scaled to the
        // adapter's thumbnail width.
        await(() -> activity.trimViewCache.cache.get(0L) != null);
        Bitmap thumb = activity.trimViewCache.cache.get(0L);
        assertEquals(activity.trimViewAdapter.thumbWidth, thumb.getWidth());
        assertEquals(Color.BLUE, thumb.getPixel(1, 1));
        assertEquals("00:00", activity.infoStartTime.getText().toString());
        assertEquals("00:02", activity.infoEndTime.getText().toString());
        assertEquals("00:02", activity.infoDuration.getText().toString());
    }

    @Test
    public void draggingTrimBarsMovesStartEndAndPlayhead() throws Exception {
        openReady();
        // The resting width of a trim bar is used as the margin; a bar grows wider as it is
        // dragged inward.
        int margin = activity.leftTrim.getWidth();
        // A far drag to the left brings the right bar to a trim end of 00:01 on the 2 s clip.
        drag(activity.rightTrim, -1000);
        assertEquals("00:01", activity.infoEndTime.getText().toString());
        drag(activity.rightTrim, 1000);
        // A far drag back to the right returns the bar to its resting width.
        assertEquals(margin, activity.rightTrim.getWidth());
        drag(activity.leftTrim, 1000);
        // The left bar stops one second before the right bar's inner edge.
        assertEquals("00:01", activity.infoStartTime.getText().toString());
        assertEquals("00:01", activity.infoDuration.getText().toString());
        // The playhead box is as wide as the left bar's inward offset plus the playhead itself,
        // which puts the playhead at the trim start.
        int offset = activity.leftTrim.getWidth() - margin;
        assertEquals(offset + activity.playhead.getWidth(), activity.playheadBox.getLayoutParams().width);
        // The player seeks to the new trim start at 1000 ms, within 20 ms.
        await(() -> Math.abs(activity.player.getCurrentPosition() - 1000) < 20);
        // The player position maps back to the same playhead pixel after a restart.
        int box = activity.playheadBox.getLayoutParams().width;
        // Pausing and resuming rebuilds the playhead from the player position; the box must land
        // on the same width.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(box, activity.playheadBox.getLayoutParams().width);
    }

    @Test
    public void playAndPause() throws Exception {
        openReady();
        activity.bPlay.performClick();
        assertTrue(activity.player.getPlayWhenReady());
        // getCreatedFromResId shows which drawable resource the button's background was created
        // from.
        assertEquals(R.drawable.ovl_button_pause, shadowOf(activity.bPlay.getBackground()).getCreatedFromResId());
        activity.bPlay.performClick();
        assertFalse(activity.player.getPlayWhenReady());
        assertEquals(R.drawable.ovl_button_play, shadowOf(activity.bPlay.getBackground()).getCreatedFromResId());
    }

    @Test
    public void playStopsAtTrimEnd() throws Exception {
        openReady();
        drag(activity.rightTrim, -1000);
        activity.bPlay.performClick();
        // Playback stops by itself at the trim end near 1000 ms, with the last position at least
        // 900 ms.
        await(() -> !activity.isPlaying);
        assertTrue(activity.playPosition >= 900);
        assertFalse(activity.player.getPlayWhenReady());
    }

    @Test
    public void muteSilencesPlayerAndIsKept() throws Exception {
        openReady();
        activity.bMute.performClick();
        assertEquals(0f, activity.player.getVolume(), 0f);
        assertEquals(R.drawable.ovl_button_sound_off, shadowOf(activity.bMute.getBackground()).getCreatedFromResId());
        // The videoPrefs flag is read after the activity is destroyed, and it must hold true.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(ctx.getSharedPreferences("videoPrefs", 0).getBoolean("isMuted", false));
    }

    @Test
    public void effectTapReachesEngine() throws Exception {
        openReady();
        View item = activity.<android.view.ViewGroup>findViewById(R.id.thumb_menu).getChildAt(5);
        item.performClick();
        assertTrue(item.isSelected());
        assertEquals(5, activity.getSelectedIndex());
        Object engine = Shadow.extract(activity.engine);
        // The engine's shadow keeps the effect index in its mask field, which picking item 5 sets
        // to 5.
        assertEquals(5, (int) ReflectionHelpers.getField(engine, "mask"));
    }

    private SavingDialog startSave() throws Exception {
        openReady();
        // A save shows dlgSaveProgress, sets the encoder's state to 2 and drops the player.
        activity.bSave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SavingDialog dialog = (SavingDialog) activity.getSupportFragmentManager().findFragmentByTag("dlgSaveProgress");
        assertNotNull(dialog);
        assertEquals(2, VideoEncoder.instance.state);
        assertNull(activity.player);
        return dialog;
    }

    /**
     * The device's encoder takes the rendered frames through its input surface; here the test hands
     * it one frame at 1 s and then the end of stream, as signalEndOfInputStream does.
     */
    @Test
    public void saveEncodesStoresAndOpensSavedVideo() throws Exception {
        SavingDialog dialog = startSave();
        MediaCodec encoder = VideoEncoder.instance.encoder;
        // Queues one 1000-byte input stamped at 1 s; 1 s of the 2 s clip makes the progress bar
        // show 500.
        int ix = encoder.dequeueInputBuffer(1_000_000);
        encoder.getInputBuffer(ix).clear().put(mp4, 0, 1000);
        encoder.queueInputBuffer(ix, 0, 1000, 1_000_000, 0);
        await(() -> dialog.progressBar.getProgress() == 500);
        ix = encoder.dequeueInputBuffer(1_000_000);
        // An empty buffer flagged as end of stream ends the encoding, after which the file is
        // stored, SavedVideoActivity is started and the editor finishes.
        encoder.queueInputBuffer(ix, 0, 0, 1_000_000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        await(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedVideoActivity.class.getName(), next.getComponent().getClassName());
        Uri saved = Uri.parse(next.getStringExtra("uri"));
        try (InputStream in = ctx.getContentResolver().openInputStream(saved)) {
            assertTrue(in.readAllBytes().length >= 1000);
        }
        // The encoder's output file is deleted once its contents are in the media store.
        assertFalse(new File(activity.encoderPath()).exists());
        assertEquals(1, ctx.getSharedPreferences("userdata", 0).getInt("saves", 0));
    }

    /** The seek to the trim start delivers audio from before it (the video's sync frame comes earlier): that audio is left out. */
    @Test
    @Config(shadows = ShadowTrackExtractor.class)
    public void saveLeavesOutAudioBeforeTrimStart() throws Exception {
        Uri uri = store(2_000_000, true);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        video.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 5);
        // The video track here has 10 samples spaced 200 ms apart, and the audio track has 16
        // samples spaced 128 ms apart; each audio sample is the same 16-byte ASCII marker, which
        // can be counted in the output.
        ShadowTrackExtractor.addTrack(uri, video, new byte[32], 10, 200_000);
        byte[] audio = "audio sample 16b".getBytes(StandardCharsets.US_ASCII);
        ShadowTrackExtractor.addTrack(uri, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), audio, 16, 128_000);
        open(uri);
        await(() -> activity.trimViewCover.getVisibility() == View.GONE);
        // Moves the trim start; the check below needs that start to fall between two 128 ms audio
        // samples.
        drag(activity.leftTrim, 1000);
        activity.bSave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long trimStartUs = VideoEncoder.instance.trimStartMs * 1000;
        assertTrue(trimStartUs % 128_000 != 0);
        MediaCodec encoder = VideoEncoder.instance.encoder;
        int ix = encoder.dequeueInputBuffer(1_000_000);
        // Only an end of stream is queued for video, so the count below depends on the audio
        // samples alone.
        encoder.queueInputBuffer(ix, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        await(() -> activity.isFinishing());
        Uri saved = Uri.parse(shadowOf(activity).getNextStartedActivity().getStringExtra("uri"));
        String output;
        try (InputStream in = ctx.getContentResolver().openInputStream(saved)) {
            output = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        // Only audio at or after the trim start is kept; for example, a start of 1,000,000 µs
        // drops (1,000,000 + 127,999) / 128,000 = 8 samples and keeps 16 − 8 = 8.
        long kept = 16 - (trimStartUs + 127_999) / 128_000;
        // A split limit of -1 keeps trailing empty parts, so the number of parts minus one equals
        // the number of markers.
        assertEquals(kept, output.split("audio sample 16b", -1).length - 1);
    }

    @Test
    public void cancelStopsEncoderAndReturnsToEditor() throws Exception {
        SavingDialog dialog = startSave();
        // Cancel brings the encoder back to state 0, removes its output file and builds a new
        // player so editing can go on.
        dialog.getView().findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, VideoEncoder.instance.state);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dlgSaveProgress"));
        assertFalse(new File(activity.encoderPath()).exists());
        assertNotNull(activity.player);
    }

    /** The save fails while the screen is recreated, as on rotation: the new screen shows the error and edits again. */
    @Test
    public void saveFailingDuringRecreationShowsError() throws Exception {
        // The encoder is held, as during a hand-over, until the old screen is gone; its output file cannot be created.
        VideoEncoder.instance = new VideoEncoder();
        VideoEncoder.instance.paused = true;
        openReady();
        assertTrue(new File(activity.encoderPath(), "x").mkdirs());
        activity.bSave.performClick();
        Intent intent = activity.getIntent();
        Bundle state = new Bundle();
        // The bundle is saved while the old screen is torn down, as on rotation; only then is the
        // held encoder let go, and it reaches state 3 because it cannot create its output file.
        controller.pause().stop().saveInstanceState(state).destroy();
        VideoEncoder.instance.paused = false;
        await(() -> VideoEncoder.instance.state == 3);
        // The new screen is built from the old intent and the saved bundle, and it must show the
        // failed save as a SaveError dialog.
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup(state);
        activity = controller.get();
        dismissError("SaveError", R.string.msg_err_save_video_1);
        // After the error is dismissed, the editor builds a player again.
        await(() -> activity.player != null);
    }

    /** Dismisses the message with that tag and text; only messages other than save errors close the screen. */
    private void dismissError(String tag, int message) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The message is checked against the fragment's "message" argument, not the text shown in
        // the dialog.
        assertEquals(ctx.getString(message), dialog.requireArguments().getString("message"));
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing a SaveError must leave the screen open, while dismissing any other tag must
        // finish it.
        assertEquals(!tag.equals("SaveError"), activity.isFinishing());
    }

    private void assertErrorClosesScreen(int message) {
        // Open errors use the OpenError tag, so dismissing one must finish the activity.
        dismissError("OpenError", message);
    }

    @Test
    public void saveWithoutEncoderShowsErrorAndKeepsEditing() throws Exception {
        openReady();
        // An encoder that refuses every format.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) { }
            @Override public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                throw new IllegalStateException("unsupported");
            }
        }));
        activity.bSave.performClick();
        dismissError("SaveError", R.string.msg_err_save_video_codec);
        assertNotNull(activity.player);
        // The failed start leaves the encoder at state 0, and the player is kept.
        assertEquals(0, VideoEncoder.instance.state);
    }

    @Test
    public void unreadableVideoShowsOpenError() throws Exception {
        // A duration of 0 registers no extractor track and no frame, so the clip cannot be read.
        open(store(0, false));
        await(() -> activity.videoInfo != null);
        assertErrorClosesScreen(R.string.msg_err_open_video);
    }

    @Test
    public void videoUnderOneSecondIsTooShort() throws Exception {
        // A duration of 900,000 µs is under one second, which is reported as too short.
        open(store(900_000, true));
        await(() -> activity.videoInfo != null);
        assertErrorClosesScreen(R.string.msg_err_video_too_short);
    }

    @Test
    public void longVideoShowsThreeMinutesAtMost() throws Exception {
        // For a 240 s clip, the end time and the duration both read 03:00, while the thumbnails
        // laid side by side are wider than the trim view.
        open(store(240_000_000, true));
        await(() -> activity.trimViewCover.getVisibility() == View.GONE);
        drag(activity.leftTrim, 0);
        assertEquals("03:00", activity.infoEndTime.getText().toString());
        assertEquals("03:00", activity.infoDuration.getText().toString());
        assertTrue(activity.thumbTimes.size() * activity.trimViewAdapter.thumbWidth
                > activity.trimView.getWidth());
    }
}
