// Stand-in for the ads SDK's built ad request, made from the network extras of its builder.
package c.b.b.b.e.a;

import android.os.Bundle;

public class nm2 {
    public nm2(Bundle extras) {
    }
}
