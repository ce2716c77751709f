// Stand-in for the ads SDK's AdMob adapter class; only its class is used, as the key of network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
