// Stand-in for the AdMob SDK RewardedAd (not served by Maven Central). There is no ad network here:
// a load fills only when the run sets the system property "n2ping.ads.fill" to true (or a test calls
// setFill(true)); otherwise it fails with "no fill". A filled ad, when shown, plays through and
// grants its reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static Boolean fill;
    private FullScreenContentCallback fullScreenContentCallback;
    private ServerSideVerificationOptions options;

    public static void setFill(Boolean value) {
        fill = value;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        boolean fills = fill != null ? fill : Boolean.getBoolean("n2ping.ads.fill");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fills) callback.onAdLoaded(new RewardedAd());
            else callback.onAdFailedToLoad(new LoadAdError(3, "No fill."));
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    /**
     * Every callback runs at once, on the calling thread, in the order shown, with dismissal last.
     * The reward is always 1 of type "reward". In the real SDK these calls come as the user
     * watches and closes the ad, and the reward comes from the ad unit's settings.
     */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        FullScreenContentCallback cb = fullScreenContentCallback;
        if (cb != null) {
            cb.onAdShowedFullScreenContent();
            cb.onAdImpression();
        }
        listener.onUserEarnedReward(new RewardItem(1, "reward"));
        if (cb != null) cb.onAdDismissedFullScreenContent();
    }
}
