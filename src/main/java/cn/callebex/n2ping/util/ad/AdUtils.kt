package cn.callebex.n2ping.util.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.callebex.n2ping.BaseClass.BaseInfo
import cn.callebex.n2ping.util.huoshan.AppLogUtil
import com.blankj.utilcode.util.ToastUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Admob广告工具
 */

object AdUtils {
    private const val TAG = "AdUtils"
    /**
     * Holds the one loaded ad. Each successful load replaces it, and showRewardedAd reads it.
     */
    private var rewardedAd: RewardedAd? = null
    //广告id
    private const val AD_UNIT_ID = "YOUR_AD_UNIT_ID"

    private fun onUserEarnedReward(context: Context, rewardItem: RewardItem) {
        Log.d(TAG, "The user earned the reward.")
        val rewardAmount = rewardItem.amount
        val rewardType = rewardItem.type
        // SpeedFragment's "WatchAd" receiver reports the watched ad and shows the new limit.
        context.sendBroadcast(Intent("WatchAd").putExtra("ad_id", AD_UNIT_ID).setPackage(context.packageName))
    }

    /**
     * Sets up the Google Mobile Ads SDK to serve ads.
     */
    fun initAds(context: Context) {
        // MobileAds.initialize runs inside a coroutine off the calling thread. The scope is not
        // kept, so the launch cannot be cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(context) { initState -> Log.d(TAG, "init: " + initState) }
        }

    }


    /**
     * Does nothing while no ad is loaded. It reads rewardedAd, so it must run after setRewardedAd
     * to reach the current ad.
     */
    fun attachFullScreenCallback(context: Context) {
        val ad = rewardedAd

        ad?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d(TAG, "Ad was clicked.")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                Log.d(TAG, "Ad dismissed fullscreen content.")
                // An ad shows once: it is dropped, and the next one starts loading as soon as the
                // shown one is closed.
                setRewardedAd(null)
                loadRewardedAd(context)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when ad fails to show.
                Log.e(TAG, "Ad failed to show fullscreen content.")
                // An ad that failed to show is dropped and a new one starts loading.
                setRewardedAd(null)
                loadRewardedAd(context)
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d(TAG, "Ad recorded an impression.")
            }


            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d(TAG, "Ad showed fullscreen content.")
            }
        }
    }

    /**
     * 加载激励广告
     */
    fun loadRewardedAd(context: Context) {
        val adRequest = AdRequest.Builder().build()

        RewardedAd.load(context, AD_UNIT_ID,
            adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adError?.toString()?.let { Log.d(TAG, it) };
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(TAG, "Ad was loaded.")


                    // The uid and platform go into the custom data of AdMob server-side
                    // verification, so the reward can be tied to this user.
                    val serverSideVerificationOptions =
                        ServerSideVerificationOptions.Builder().setCustomData("uid=${BaseInfo.uid}&platform=android").build()

                    ad.setServerSideVerificationOptions(serverSideVerificationOptions)

                    // Order matters: the ad is stored first because attachFullScreenCallback reads
                    // rewardedAd.
                    setRewardedAd(ad)
                    attachFullScreenCallback(context)
                }

            })
    }

    fun setRewardedAd(ad: RewardedAd?) {
        rewardedAd = ad

    }

    fun showRewardedAd(activity: Activity, clickType: Int) {
        val ad = rewardedAd
        if (ad != null) {
            ad.show(activity) { rewardItem ->
                // Handle the reward.
                onUserEarnedReward(activity, rewardItem)
            }
            // Reported as soon as show is called, not on impression or reward.
            AppLogUtil.reportShowAd(clickType)

        } else {

            // No ad is ready, so a load starts and the user is told to retry. Nothing here waits
            // for that load.
            loadRewardedAd(activity)

            ToastUtils.showShort("未获取到广告，请稍后再试")
            Log.d(TAG, "The rewarded ad wasn't ready yet.")

        }


    }


}
