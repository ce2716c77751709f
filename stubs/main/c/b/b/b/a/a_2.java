// Stand-in for the ads SDK's AdError (obfuscated c.b.b.b.a.a).
package c.b.b.b.a;

public class a_2 {
    public a_2(int code, String message, String domain) {
    }
}
