// Stand-in for the ads SDK's request parcel factory: a(context, request) makes the parcel a loader takes.
package c.b.b.b.e.a;

import android.content.Context;

public class dj2 {
    public static dj2 a(Context context, nm2 request) {
        return new dj2();
    }
}
