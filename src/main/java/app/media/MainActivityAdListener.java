package app.media;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.pridatix.camera.MainActivity;

public final class MainActivityAdListener implements OnCompleteListener<Void> {
    public final MainActivity activity;

    public MainActivityAdListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * The completed task is not used; this listener does nothing beyond its two calls.
     */
    @Override
    public final void onComplete(Task<Void> task) {
        MainActivity mainActivity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(task, "$noName_0");
    }
}
