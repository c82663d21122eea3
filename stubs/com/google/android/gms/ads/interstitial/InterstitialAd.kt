// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): interstitials that
// load when the device has a connected network and close as soon as they are shown.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    /** Answers later, on the main looper, through the callback set by then; an ad shows once. */
    fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            val callback = fullScreenContentCallback
            if (shown) {
                callback?.onAdFailedToShowFullScreenContent(AdError("The ad has already been shown."))
            } else {
                shown = true
                callback?.onAdShowedFullScreenContent()
                callback?.onAdDismissedFullScreenContent()
            }
        }
    }

    companion object {
        /** Answers later, on the main looper: an ad while the device has a connected network. */
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            Handler(Looper.getMainLooper()).post {
                if (connectivity.activeNetworkInfo?.isConnected == true) {
                    callback.onAdLoaded(InterstitialAd())
                } else {
                    callback.onAdFailedToLoad(LoadAdError("No network connection"))
                }
            }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: InterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
