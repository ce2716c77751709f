package app.media;

public final /* synthetic */ class CallbackNotifyTask implements Runnable {
    public final /* synthetic */ BaseActivity owner;

    public CallbackNotifyTask(BaseActivity baseActivity) {
        this.owner = baseActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BaseActivity baseActivity = this.owner;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(baseActivity, "this$0");
        // Shows the interstitial with no completion callback. A null manager means nothing is
        // shown.
        final AdManager adManager = baseActivity.interstitialManager;
        if (adManager != null) {
            adManager.show(baseActivity, null);
        }
    }
}
