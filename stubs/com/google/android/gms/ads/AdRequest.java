// Stand-in for the AdMob SDK AdRequest (not served by Maven Central).
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
