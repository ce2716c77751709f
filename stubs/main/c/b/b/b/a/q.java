// Stand-in for the ads SDK's RequestConfiguration (child/under-age tags, rating, test device ids).
package c.b.b.b.a;

import java.util.List;

public class q {
    public q(int childDirected, int underAge, String maxRating, List<String> testDeviceIds, Object privacy) {
    }
}
