// Stand-in for the ads SDK's native ad options parcel; the stand-in ads need none of its values.
package c.b.b.b.e.a;

public class y2 {
    public y2(int version, boolean returnUrls, int orientation, boolean multipleImages, int adChoices,
              r videoOptions, boolean customMute, int aspectRatio) {
    }
}
