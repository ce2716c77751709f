// Stand-in for the consent SDK's ConsentData: g() = request location in the EEA or unknown, a() = ad providers.
package com.google.ads.consent;

import java.util.List;

public class ConsentData {
    private final boolean inEeaOrUnknown;
    private final List<String> providers;

    ConsentData(boolean inEeaOrUnknown, List<String> providers) {
        this.inEeaOrUnknown = inEeaOrUnknown;
        this.providers = providers;
    }

    public boolean g() {
        return inEeaOrUnknown;
    }

    public List<String> a() {
        return providers;
    }
}
