package app.media;

/**
 * A media store item of the album grid: its id as the value, and its type, 0 for an image and 1
 * for a video (ThumbnailAdapter's mediaType).
 */
public class MediaItem extends TimestampHolder {
    public int type;
}
