// Stand-in for the ads SDK's NativeAd with its Image (b), MediaContent (a) and load listener (c).
package c.b.b.b.a.b0;

import android.graphics.drawable.Drawable;

import c.b.b.b.a.s;

public abstract class b_2 {
    public abstract b getIcon();

    public abstract String getHeadline();

    public abstract Double getStarRating();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract a getMediaContent();

    public abstract void destroy();

    public interface a {
        boolean hasVideoContent();

        s getVideoController();

        Drawable getMainImage();
    }

    public abstract static class b {
        public abstract Drawable getDrawable();
    }

    public interface c {
        void a(b_2 ad);
    }
}
