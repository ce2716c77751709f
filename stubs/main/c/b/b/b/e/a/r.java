// Stand-in for the ads SDK's video options parcel.
package c.b.b.b.e.a;

public class r {
    public r(Object videoOptions) {
    }
}
