package app.media;

import c.b.b.c.a.h.a_2;

import com.pridatix.camera.MainActivity;

public final /* synthetic */ class MainActivityAdListener implements a_2 {
    public final /* synthetic */ MainActivity activity;

    public MainActivityAdListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * The completed task is not used; this listener does nothing beyond its two calls.
     */
    @Override // c.b.b.c.a.h.a_2
    public final void a(c.b.b.c.a.h.r task) {
        MainActivity mainActivity = this.activity;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(task, "$noName_0");
    }
}
