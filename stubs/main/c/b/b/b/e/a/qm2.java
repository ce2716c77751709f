// Stand-in for the ads SDK's request manager: its lock (c_4), request configuration (h) and started client (d).
// failure: a test knob; while set, every ad load answers with this error.
package c.b.b.b.e.a;

import java.util.ArrayList;

import c.b.b.b.a.n;
import c.b.b.b.a.q;

public class qm2 {
    private static final qm2 instance = new qm2();
    public final Object c_4 = new Object();
    public q h = new q(-1, -1, null, new ArrayList<>(), null);
    public Object d;
    public volatile n failure;

    public static qm2 c() {
        return instance;
    }
}
