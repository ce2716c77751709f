package app.media;

public final class ListenerNotifyTask implements Runnable {
    public final BaseActivity owner;

    public ListenerNotifyTask(BaseActivity baseActivity) {
        this.owner = baseActivity;
    }

    @Override
    public final void run() {
        BaseActivity baseActivity = this.owner;
        // Loads the next interstitial with no listener. A null manager means nothing is
        // loaded.
        final AdManager adManager = baseActivity.interstitialManager;
        if (adManager != null) {
            adManager.loadInterstitial(baseActivity, null);
        }
    }
}
