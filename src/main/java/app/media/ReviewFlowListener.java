package app.media;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.pridatix.camera.MainActivity;

public final class ReviewFlowListener implements OnCompleteListener<Void> {
    public final MainActivity activity;

    public ReviewFlowListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * The completed task is not used; this listener does nothing.
     */
    @Override
    public final void onComplete(Task<Void> task) {
    }
}
