// Stand-in for the ads SDK's mediation adapter creator handed to uj2; it holds nothing.
package c.b.b.b.e.a;

public class ab {
}
