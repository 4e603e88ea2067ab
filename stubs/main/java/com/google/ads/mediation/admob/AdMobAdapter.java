// Stand-in for Google Mobile Ads' AdMob adapter (not served by any registry here): the app only
// names the class as the key of its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
