// Stand-in for the analytics task that turns measurement collection on or off.
package c.b.b.b.e.d;

public class f implements Runnable {
    private final g measurement;
    private final boolean enabled;

    public f(g measurement, boolean enabled) {
        this.measurement = measurement;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        measurement.collectionEnabled = enabled;
    }
}
