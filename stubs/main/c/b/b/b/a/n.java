// Stand-in for the ads SDK's LoadAdError (obfuscated c.b.b.b.a.n).
package c.b.b.b.a;

public class n extends a_2 {
    public n(int code, String message, String domain, a_2 cause, Object responseInfo) {
        super(code, message, domain);
    }
}
