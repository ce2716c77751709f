/*
 * Shows a media file copied to private storage, either as a decoded image or as a looping video,
 * with delete and share actions. For video there is also a voice mode that replays the track's
 * audio at a user-set pitch. Entering voice mode loads audio frames through AudioFx on a worker
 * thread; onLoaded then starts PlayerRunnable, which streams the frames in a loop until stopPlayer
 * is set. Confirming saves an edited copy, publishes it to the gallery, replaces the private file
 * with it and records the gallery item in voiceUri. The volatile fields are shared between the UI
 * thread and these worker threads.
 */
package com.pridatix.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.VideoView;

import app.media.AudioFx;
import app.media.BaseActivity;
import app.media.MediaUtils;
import app.media.TimestampFormat;
import app.media.YesNoDialog;

import com.pridatix.facewarp.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewActivity extends BaseActivity implements
        View.OnClickListener, MediaPlayer.OnPreparedListener, YesNoDialog.YesNoObserver,
        AudioFx.AudioFxListener {

    /**
     * Streams audioFrames to an AudioTrack in a loop, applying the current pitch to each frame,
     * until stopPlayer becomes true.
     */
    private class PlayerRunnable implements Runnable {
        private AudioTrack track;
        private int frameIndex = 0;
        private short[] out = new short[AUDIO_AMP_SIZE];

        @Override
        public void run() {
            engine.audioFxBegin(AUDIO_AMP_SIZE, 1);
            try {
                int sampleRate = 44100;
                int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                // Mono 16-bit PCM at 44100 Hz, streamed through a 10240-byte buffer.
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                    channelConfig, encoding, 10240,
                    AudioTrack.MODE_STREAM);
                track.play();
                while (!stopPlayer) {
                    short[] amp = audioFrames.get(frameIndex).samples;
                    // Samples are copied into out, so the transform changes only the copy and each
                    // pass replays the loaded frames unchanged.
                    for (int i = 0; i < AUDIO_AMP_SIZE; ++i)
                        out[i] = amp[i];
                    engine.audioFxTransform(pitchFactor, out);
                    track.write(out, 0, AUDIO_AMP_SIZE);
                    // Wraps to the first frame so playback loops; an empty frame list makes get
                    // throw, which ends playback through the catch.
                    frameIndex++;
                    if (frameIndex >= audioFrames.size())
                        frameIndex = 0;
                }
            } catch (Exception ex) {
                Log.e(TAG, "AudioPlayer", ex);
            }
            // Also reached after a caught exception, so the track is stopped and released and
            // audioFxEnd still runs.
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }
            // Clearing player lets startPlayer launch a new thread later; stopPlayer's join
            // returns only after this line.
            player = null;
            engine.audioFxEnd();
        }
    }

    private static final String TAG = "ViewActivity";

    private static final int AUDIO_AMP_SIZE = 1024;

    View voiceView;
    View voiceFxButton;
    View videoOverlay;
    ProgressBar progressBar;

    SeekBar pitchBar;
    private SeekBar.OnSeekBarChangeListener pitchListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from code, as in setVoiceMode, are skipped because that code sets
            // these fields itself.
            if (!fromUser)
                return;
            pitchProgress = progress;
            pitchFactor = progressToPitch(progress);
            fxProcessor.setPitch(pitchFactor);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };

    Engine engine;
    Handler handler = new Handler();

    String privatePath;

    boolean isImage;

    ImageView imageView;
    BitmapDrawable imageDrawable;

    VideoView videoView;

    /**
     * onLoaded checks this, so frames that finish loading while paused do not start playback;
     * onResume starts it instead.
     */
    boolean paused = true;

    /**
     * The player thread reads this on every frame, hence volatile.
     */
    volatile float pitchFactor = 1.0f;
    int pitchProgress = 50;
    /**
     * A negative value means no pitch has been saved yet, and setVoiceMode then starts the bar at
     * 50.
     */
    int savedPitch = -100;

    private float progressToPitch(int progress) {
        // Maps progress to a factor on a base-2 scale: 0 gives 0.5, 50 gives 1.0 and 100 gives
        // 2.0.
        return (float)Math.pow(2.0, progress * 2.0 / 100.0 + -1.0);
    }

    /**
     * Failure path for saving: code -1 comes from onSaved and -2 from a null gallery URI in
     * onVoiceSaved.
     */
    private void logSaveError(int code) {
        Log.e(TAG, String.format("Unable to save video (%d)", code));

        Toast.makeText(this, R.string.voice_save_error, Toast.LENGTH_SHORT).show();

        new File(editedPath).delete();
        editedPath = null;

        logError(String.format("err_voice_%d", code));

        // Dropping the frames makes the next voice mode load them again from privatePath.
        audioFrames = null;
        setVoiceMode(false);
    }

    void onVoiceSaved(Uri uri) {
        if (uri == null) {
            logSaveError(-2);
            return;
        }
        // The edited file replaces the private copy, so the video view and any later save start
        // from the voiced version.
        new File(privatePath).delete();
        new File(editedPath).renameTo(new File(privatePath));
        editedPath = null;
        videoView.setVideoURI(Uri.fromFile(new File(privatePath)));
        // Only an earlier edited gallery item is deleted; the original entry stays. The check is
        // by reference, which works because both fields start as the same parsed Uri.
        if (voiceUri != originalUri)
            MediaUtils.deleteMedia(this, voiceUri);
        voiceUri = uri;
        logEvent("voice", Integer.toString(pitchProgress));
        // Remembered so that reopening voice mode starts at the saved pitch.
        savedPitch = pitchProgress;
        setVoiceMode(false);
    }

    @Override
    public void onLoaded(boolean success) {
        setProgressVisible(false);
        if (success) {
            // When paused, playback waits for onResume, which starts it once the progress bar is
            // hidden.
            if (!paused)
                startPlayer();
        } else {
            Toast.makeText(this, R.string.voice_load_error, Toast.LENGTH_SHORT).show();
            setVoiceMode(false);
            audioFrames = null;
        }
    }

    @Override
    public void onSaved(boolean success, String filename) {
        if (!success) {
            logSaveError(-1);
            return;
        }
        saveToGallery();
    }

    @Override
    public void onDialogResult(boolean positive) {
        if (positive) {
            // Deletes the edited gallery item, if there is one, along with the original, then
            // closes.
            if (voiceUri != originalUri)
                MediaUtils.deleteMedia(this, voiceUri);
            MediaUtils.deleteMedia(this, originalUri);
            finish();
        }
    }

    void setProgressVisible(boolean visible) {
        // Unchanged state does nothing; while the bar is visible, the pitch bar is disabled and
        // onClick ignores voice OK and Cancel.
        if (visible == progressVisible)
            return;
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        pitchBar.setEnabled(!visible);
        progressVisible = visible;
    }

    void setVoiceMode(boolean enabled) {
        if (enabled == voiceMode)
            return;
        if (enabled) {
            // The processor is created once and reused across voice sessions.
            if (fxProcessor == null)
                fxProcessor = new AudioFx(this, handler, AUDIO_AMP_SIZE);
            int progress = savedPitch >= 0 ? savedPitch : 50;
            pitchBar.setProgress(progress);
            pitchProgress = progress;
            pitchFactor = progressToPitch(progress);
            fxProcessor.setPitch(pitchFactor);
            voiceFxButton.setVisibility(View.GONE);
            voiceView.setVisibility(View.VISIBLE);
            // The video is paused and rewound while the voice player plays the audio.
            videoView.pause();
            videoView.seekTo(0);
            // Frames load only once per file; when loading ends, onLoaded starts playback, and
            // later entries reuse the list and play at once.
            if (audioFrames == null) {
                audioFrames = new ArrayList();
                setProgressVisible(true);
                new Thread() {
                    @Override
                    public void run() {
                        fxProcessor.load(audioFrames, privatePath);
                    }
                }.start();
            } else {
                startPlayer();
            }
        } else {
            // stopPlayer blocks until the player thread has released its track, and only then does
            // the video resume.
            stopPlayer();
            voiceFxButton.setVisibility(View.VISIBLE);
            voiceView.setVisibility(View.GONE);
            videoView.start();
            setProgressVisible(false);
        }
        // Set last, so the early return above compares against the mode from before this call.
        voiceMode = enabled;
    }

    @Override
    public void onClick(View v) {
        String action;
        switch (v.getId()) {
            case R.id.delete:
                action = "delete";
                confirmDelete();
                break;
            case R.id.share:
                action = "share";
                shareMedia();
                break;
            case R.id.shareig:
                action = "shareig";
                shareToInstagram();
                break;
            case R.id.voice_fx:
                action = "voice_fx";
                setVoiceMode(true);
                break;
            case R.id.voice_cancel:
                // Ignored outside voice mode or while loading or saving, so background work is not
                // cut short.
                if (!voiceMode || progressVisible)
                    return;
                action = "voice_cancel";
                setVoiceMode(false);
                break;
            case R.id.voice_ok:
                if (!voiceMode || progressVisible)
                    return;
                action = "voice_ok";
                applyVoiceEffect();
                break;
            // Unknown views return without logging a click.
            default:
                return;
        }
        logButtonClick(action);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        Bundle bundle = getIntent().getExtras();
        // Both fields get the same object; the reference checks against originalUri rely on that
        // until a voiced save replaces voiceUri.
        voiceUri = originalUri = Uri.parse(bundle.getString("uri"));
        privatePath = bundle.getString("privatePath");
        // MediaSaver names video copies .mp4, so any suffix other than .jpg is treated as video.
        isImage = privatePath.endsWith(".jpg");

        engine = Engine.get(this);

        findViewById(R.id.shareig).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);

        if (isImage) {
            findViewById(R.id.view_video).setVisibility(View.GONE);
            findViewById(R.id.view_image).setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeFile(privatePath, null);
            imageDrawable = new BitmapDrawable(getResources(), bitmap);
            imageView = findViewById(R.id.view_image);
            imageView.setImageDrawable(imageDrawable);
        } else {
            // Voice controls exist only for video; for images these fields stay null, which is why
            // pause and resume check isImage.
            videoView = findViewById(R.id.view_video);
            videoView.setOnPreparedListener(this);
            videoView.setVideoURI(Uri.fromFile(new File(privatePath)));
            videoOverlay = findViewById(R.id.video_overlay);
            videoOverlay.setVisibility(View.VISIBLE);
            voiceView = findViewById(R.id.voice_view);
            voiceFxButton = findViewById(R.id.voice_fx);
            voiceFxButton.setOnClickListener(this);
            findViewById(R.id.voice_ok).setOnClickListener(this);
            findViewById(R.id.voice_cancel).setOnClickListener(this);

            int color = getResources().getColor(R.color.voice_fx_tint);
            pitchBar = findViewById(R.id.voice_pitch);
            // mutate keeps the tint from spreading to other users of the same drawables.
            pitchBar.getThumb().mutate().setTint(color);
            pitchBar.getProgressDrawable().mutate().setTint(color);
            pitchBar.setOnSeekBarChangeListener(pitchListener);

            progressBar = findViewById(R.id.voice_progress);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // In voice mode only the player thread is running; otherwise the video playback is paused.
        if (voiceMode)
            stopPlayer();
        else if (!isImage)
            videoView.pause();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The video restarts each time it reaches the end.
        mediaPlayer.setLooping(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (voiceMode) {
            // While frames are loading or saving, starting playback is left to onLoaded.
            if (!progressVisible)
                startPlayer();
        } else if (!isImage) {
            videoView.start();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        paused = false;
    }

    void confirmDelete() {
        YesNoDialog dialog = new YesNoDialog();
        dialog.messageResId = R.string.msg_delete;
        dialog.show(getSupportFragmentManager(), "dlgYesNo");
    }

    void saveToGallery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                // On Android 10 and later the file is inserted through the media store; earlier
                // versions copy it into the Movies album and scan it. Either way, onVoiceSaved
                // runs on the main thread through handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String filename = String.format("%s.mp4", TimestampFormat.fileNameFormat.format(new Date()));
                    uri = MediaUtils.insertMedia(ViewActivity.this, 1, editedPath, filename);
                    // uri is reassigned above, so the lambda captures this effectively final copy
                    // instead.
                    Uri copy = uri;
                    handler.post(() -> onVoiceSaved(copy));
                } else {
                    final String filename = MediaUtils.getAlbumPath(ViewActivity.this, Environment.DIRECTORY_MOVIES,
                        R.string.album_movies, String.format("%s.mp4",
                        TimestampFormat.fileNameFormat.format(new Date())), true);
                    MediaUtils.copyFile(editedPath, filename);
                    MediaScannerConnection.scanFile(
                        ViewActivity.this,
                        new String[] {filename},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                // The scanner passes a null uri when scanning fails, and
                                // onVoiceSaved treats null as a save error.
                                handler.post(()-> onVoiceSaved(uri));
                            }
                        });
                }
            }
        }).start();
    }

    void applyVoiceEffect() {
        // Progress stays visible until the save fails or the gallery result arrives, which blocks
        // voice OK and Cancel in the meantime; playback stops before the worker reads the frames.
        setProgressVisible(true);
        stopPlayer();
        editedPath = MediaUtils.getTempMediaPath(this, "edited.mp4");
        // Removes any stale output so the save writes to an empty target.
        new File(editedPath).delete();
        new Thread() {
            @Override
            public void run() {
                // Encodes audioFrames into a copy of privatePath at editedPath; onSaved carries
                // the flow on to publishing.
                fxProcessor.save(audioFrames, privatePath, editedPath);
            }
        }.start();
    }

    void shareMedia() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isImage ? "image/jpeg" : "video/avc");
        // voiceUri is the latest voiced gallery item, or the original when no voiced copy exists.
        intent.putExtra(Intent.EXTRA_STREAM, voiceUri);
        Intent chooser = Intent.createChooser(intent,
            getResources().getString(R.string.msg_share));
        startActivity(chooser);
    }

    void shareToInstagram() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isImage ? "image/jpeg" : "video/avc");
        PackageManager manager = getPackageManager();
        // Only activities that accept this send type are searched. If the target package is found
        // the intent is pinned to it; otherwise a toast is shown and nothing is sent.
        List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean found = false;
        for (int n = 0; n < list.size(); ++n) {
            ActivityInfo info = list.get(n).activityInfo;
            String pkg = info.packageName;
            if (pkg != null && pkg.equals("com.instagram.android")) {
                found = true;
                intent.setPackage(pkg);
                break;
            }
        }
        if (!found) {
            Toast.makeText(this, R.string.msg_no_instagram, Toast.LENGTH_SHORT).show();
            return;
        }
        intent.putExtra(Intent.EXTRA_STREAM, voiceUri);
        Intent chooser = Intent.createChooser(intent,
            getResources().getString(R.string.msg_share));
        startActivity(chooser);
    }

    /**
     * Shared with the player and loader threads, hence volatile.
     */
    volatile boolean stopPlayer;
    volatile PlayerRunnable player;
    volatile Thread playerThread;
    volatile AudioFx fxProcessor;
    volatile List<AudioFx.AudioFrame> audioFrames;

    void startPlayer() {
        // A non-null player means a thread is still running; that thread clears the field itself
        // when it exits.
        if (player != null)
            return;
        stopPlayer = false;
        player = new PlayerRunnable();
        playerThread = new Thread(player, "PlayerThread");
        playerThread.start();
    }

    void stopPlayer() {
        if (player == null)
            return;
        stopPlayer = true;
        try {
            // Blocks the caller until the loop sees the flag and the track is released; player is
            // already null when join returns.
            playerThread.join();
        } catch (Exception ex) {
            Log.e(TAG, "join", ex);
        }
        playerThread = null;
    }

    boolean voiceMode;
    /**
     * Temp output of the current voice save, or null when no save is pending.
     */
    String editedPath;
    boolean progressVisible;
    /**
     * originalUri is the item that was opened; voiceUri is the latest voiced copy and is the same
     * object as originalUri until a save succeeds.
     */
    Uri originalUri, voiceUri;
}
