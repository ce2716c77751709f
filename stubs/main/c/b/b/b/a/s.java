// Stand-in for the ads SDK's VideoController and its VideoLifecycleCallbacks (a_2; a() = video ended).
package c.b.b.b.a;

public class s {
    public void setVideoLifecycleCallbacks(a_2 callbacks) {
    }

    public abstract static class a_2 {
        public void a() {
        }
    }
}
