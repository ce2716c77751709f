// Stand-in for the ads SDK's MediaView: shows the main image of the media content it is given, if any.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import c.b.b.b.a.b0.b_2;

public class MediaView extends FrameLayout {
    private b_2.a mediaContent;

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public b_2.a getMediaContent() { return mediaContent; }

    public void setMediaContent(b_2.a content) {
        mediaContent = content;
        setForeground(content == null ? null : content.getMainImage());
    }
}
