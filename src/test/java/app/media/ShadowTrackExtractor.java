package app.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Test shadow of the device's MediaExtractor (the demuxer the device has and Robolectric's own
 * shadow lacks): it serves the tracks a test gives for a uri, with several tracks selected at once,
 * samples in time order, sample times and -1 at the end. An unknown uri does not open.
 */
@Implements(MediaExtractor.class)
public class ShadowTrackExtractor {
    static final class Track {
        MediaFormat format;
        byte[] sample;
        int count;
        long stepUs;
    }

    static final Map<String, List<Track>> sources = new HashMap<>();
    private static volatile String holdThread;
    private static volatile BooleanSupplier holdUntil;
    private static volatile boolean held, released;
    private List<Track> tracks;
    private boolean[] selected;
    private int[] next;

    /** Adds to uri a track of count samples, each a copy of sample, stepUs apart. */
    public static void addTrack(Uri uri, MediaFormat format, byte[] sample, int count, long stepUs) {
        Track t = new Track();
        t.format = format;
        t.sample = sample;
        t.count = count;
        t.stepUs = stepUs;
        sources.computeIfAbsent(uri.toString(), k -> new ArrayList<>()).add(t);
    }

    public static void remove(Uri uri) {
        sources.remove(uri.toString());
    }

    /** The next extractor read on thread to pass its last sample waits there, before reporting the end, until release is true. */
    public static void holdAtEnd(String thread, BooleanSupplier release) {
        held = released = false;
        holdThread = thread;
        holdUntil = release;
    }

    public static boolean held() { return held; }

    /** Whether the held extractor went on because release became true (not at the time limit). */
    public static boolean released() { return released; }

    @Resetter
    public static void reset() {
        sources.clear();
        holdUntil = null;
        held = released = false;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        tracks = sources.get(uri.toString());
        if (tracks == null) throw new IOException("Failed to instantiate extractor.");
        selected = new boolean[tracks.size()];
        next = new int[tracks.size()];
    }

    @Implementation
    protected int getTrackCount() { return tracks.size(); }

    @Implementation
    protected MediaFormat getTrackFormat(int index) { return tracks.get(index).format; }

    @Implementation
    protected void selectTrack(int index) { selected[index] = true; }

    @Implementation
    protected int getSampleTrackIndex() {
        int best = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (selected[i] && next[i] < tracks.get(i).count && (best < 0 || time(i) < time(best))) best = i;
        }
        return best;
    }

    private long time(int i) { return next[i] * tracks.get(i).stepUs; }

    @Implementation
    protected long getSampleTime() {
        int i = getSampleTrackIndex();
        return i < 0 ? -1 : time(i);
    }

    @Implementation
    protected int getSampleFlags() {
        return getSampleTrackIndex() < 0 ? -1 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int i = getSampleTrackIndex();
        if (i < 0) return -1;
        byte[] sample = tracks.get(i).sample;
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample);
        buffer.limit(offset + sample.length).position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        int i = getSampleTrackIndex();
        if (i >= 0) next[i]++;
        BooleanSupplier release = holdUntil;
        if (getSampleTrackIndex() < 0 && release != null && Thread.currentThread().getName().equals(holdThread)) {
            holdUntil = null;
            held = true;
            // At most a minute, so a save that is never stopped fails its test instead of hanging it.
            long end = System.nanoTime() + 60_000_000_000L;
            while (!(released = release.getAsBoolean()) && System.nanoTime() < end) LockSupport.parkNanos(1_000_000);
        }
        return getSampleTrackIndex() >= 0;
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int i = 0; i < tracks.size(); i++) next[i] = (int) Math.min(timeUs / tracks.get(i).stepUs, tracks.get(i).count);
    }

    @Implementation
    protected void release() { }
}
