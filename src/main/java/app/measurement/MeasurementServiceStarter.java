/*
 * Runnable that, when run, asks the host's service helper to start the AppMeasurementService
 * component, built from the helper's base context.
 */
package app.measurement;

import android.content.ComponentName;
import android.content.Context;

public final class MeasurementServiceStarter implements Runnable {
    public final ServiceOwner host;

    public MeasurementServiceStarter(ServiceOwner host) {
        this.host = host;
    }

    @Override
    public final void run() {
        ServiceHelper helper = this.host.helper;
        Context context = helper.base.context;
        MeasurementConfig config = this.host.helper.base.config;
        // The two-argument ComponentName takes its package from the given context, so the class
        // name resolves within this app's package.
        ServiceHelper.start(helper, new ComponentName(context, "com.google.android.gms.measurement.AppMeasurementService"));
    }
}
