package app.media;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.android.play.core.review.ReviewInfo;
import com.pridatix.camera.MainActivity;

public final class ReviewCompleteListener implements OnCompleteListener<ReviewInfo> {
    public ReviewCompleteListener(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity activity;

    /**
     * Stores the result as the activity's ReviewInfo only when the task succeeded; otherwise the
     * field is left as it was.
     */
    @Override
    public final void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            this.activity.reviewInfo = task.getResult();
        }
    }
}
