package app.media;

import c.b.b.c.a.h.a_2;
import c.b.b.c.a.h.r;

import com.google.android.play.core.review.ReviewInfo;
import com.pridatix.camera.MainActivity;

public final class ReviewCompleteListener implements a_2 {
    public ReviewCompleteListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    /**
     * Stores the result as the activity's ReviewInfo only when task.e() is true; otherwise the
     * field is left as it was.
     */
    @Override
    public final void a(r task) {
        if (task.e()) {
            this.activity.reviewInfo = (ReviewInfo) task.d();
        }
    }
}
