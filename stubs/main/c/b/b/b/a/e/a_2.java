// Stand-in for the ads SDK's AdRequest.Builder: a holds network extras by adapter class name.
package c.b.b.b.a.e;

import android.os.Bundle;

public class a_2 {
    public final Bundle a = new Bundle();

    public a_2 a(Class<?> adapter, Bundle extras) {
        a.putBundle(adapter.getName(), extras);
        return this;
    }
}
