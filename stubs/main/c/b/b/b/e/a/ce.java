// Stand-in for the ads SDK's native ad. Its one asset is the headline, the ad unit id it was requested for;
// its media content has no video and no image. a = its remote side, the ad itself here.
package c.b.b.b.e.a;

import android.graphics.drawable.Drawable;

import c.b.b.b.a.b0.b_2;
import c.b.b.b.a.s;

public class ce extends b_2 implements b_2.a {
    public final ce a = this;
    public final String adUnitId;
    private final s video = new s();

    public ce(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public b getIcon() { return null; }

    public String getHeadline() { return adUnitId; }

    public Double getStarRating() { return null; }

    public String getBody() { return null; }

    public String getCallToAction() { return null; }

    public b_2.a getMediaContent() { return this; }

    public void destroy() { }

    public boolean hasVideoContent() { return false; }

    public s getVideoController() { return video; }

    public Drawable getMainImage() { return null; }
}
