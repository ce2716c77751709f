/*
 * Reads a media source's track formats with MediaExtractor and copies the video and audio
 * properties into public fields. The only entry point is open, and the fields mean something only
 * after it returns true. It returns false for a null Uri, a source that cannot be opened, a source
 * with no video track, or a video MIME type other than the three it accepts. Once the extractor
 * exists, every return path releases it.
 */
package app.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

public class VideoInfo
{
    public final static String TAG="VideoInfo";

    public MediaFormat videoFormat;
    public MediaFormat audioFormat;

    public int width;
    public int height;

    /**
     * Stays -1 when the video format has no KEY_DURATION entry; otherwise it is the duration in
     * microseconds.
     */
    public long durationUs=-1;

    public String videoMime;
    public String audioMime;

    /**
     * Set true only after setDataSource succeeds, and set back to false whenever open rejects the
     * source.
     */
    public boolean opened;
    public int rotation;

    public int audioChannels;
    public boolean audioIsAac;

    public boolean open(Context context, Uri videoUri)
    {
        if(videoUri==null)
            return false;

        MediaExtractor extractor=new MediaExtractor();

        try {
            extractor.setDataSource(context, videoUri, null);
            opened = true;
        } catch(IOException e) {
            Log.e(TAG, "open: setDataSource", e);
        } if(!opened) {
            extractor.release();
            Log.e(TAG, "Can't open "+videoUri);
            return false;
        }

        int trackCount=extractor.getTrackCount();
        // Cleared so that formats from an earlier call cannot survive into this one.
        videoFormat=audioFormat=null;

        // A later track overwrites an earlier one of the same kind, so with two audio tracks the
        // second one is kept.
        for(int i=0;i<trackCount;i++) {
            MediaFormat format=extractor.getTrackFormat(i);

            if(format.getString(MediaFormat.KEY_MIME).startsWith("video"))
                videoFormat=format;

            else if(format.getString(MediaFormat.KEY_MIME).startsWith("audio"))
                audioFormat=format;
        }

        if(videoFormat==null) {
            Log.e(TAG, "No video track in " + videoUri);
            extractor.release();
            opened=false;
            return false;
        }

        videoMime=videoFormat.getString(MediaFormat.KEY_MIME);

        // Only H.264 (AVC), HEVC and MPEG-4 Part 2 pass; any other video type releases the
        // extractor and fails.
        if(!videoMime.equals("video/avc") &&
           !videoMime.equals("video/hevc") &&
           !videoMime.equals("video/mp4v-es")) {
            Log.e(TAG, "Unsupported video MIME type "+videoMime);
            extractor.release();
            opened=false;
            return false;
        }

        width=videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        height=videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

	    if(videoFormat.containsKey(MediaFormat.KEY_DURATION))
	        durationUs=videoFormat.getLong(MediaFormat.KEY_DURATION);

        if(videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {

            // the frame rate may be stored either as an int or as a float
            try {
                int frame_rate=videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch(ClassCastException e) {
                float frame_rate=videoFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
            }
        }

        // Reset on each call so that a source without KEY_ROTATION reads as 0 degrees rather than
        // a stale value.
        rotation=0;

        if(videoFormat.containsKey(MediaFormat.KEY_ROTATION))
            rotation=videoFormat.getInteger(MediaFormat.KEY_ROTATION);

        // Stays 0 when there is no audio track or the audio format lacks a channel count.
        audioChannels=0;

        if(audioFormat!=null) {
            audioMime=audioFormat.getString(MediaFormat.KEY_MIME);

            if(audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                audioChannels=audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            // "audio/mp4a-latm" is the MediaFormat MIME type for AAC.
            audioIsAac=audioMime.equals("audio/mp4a-latm");
        } extractor.release();

        return true;
    }
}
