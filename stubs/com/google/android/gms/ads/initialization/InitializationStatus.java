// Stand-in for the AdMob SDK class of that name (not served by Maven Central).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
    @Override
    public String toString() {
        return "InitializationStatus{ready}";
    }
}
