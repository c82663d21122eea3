/*
 * Acts as a splash screen that loads one full-screen interstitial ad when created and moves on to
 * MainActivity once the ad flow ends. onCreate starts the load, then shows the layout with a
 * progress bar. A successful load hides the bar and shows the ad at once. A failed load, a failed
 * show or a dismissed ad each call startMainActivity, which also finishes this activity. The load
 * and show callbacks share mInterstitialAd, which showAd reads to decide whether anything is
 * shown.
 */
package com.ralrefen.jenny

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem

open class BaseActivity : AppCompatActivity(), OnUserEarnedRewardListener {
    private lateinit var progressBar: ProgressBar
    private val adRequest = AdRequest.Builder().build()
    var mInterstitialAd: InterstitialAd? = null
    private var isLoaded = false
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setAds runs before progressBar is assigned, and its load callback touches progressBar,
        // so that callback relies on arriving after onCreate has returned.
        setAds()

        Log.d(TAG, "Opened Splash screen")

        setContentView(R.layout.activity_base)
        progressBar = findViewById(R.id.progressBar)
        supportActionBar?.hide()
    }

    private fun setAds(){
        isLoading = true
        InterstitialAd.load(this,
            getString(R.string.interstitial_ad_unit_id_base),
            adRequest,
            object :
                InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    isLoaded = true
                    progressBar.visibility = View.INVISIBLE
                    mInterstitialAd = ad
                    Log.d(HowFragment.TAG, "Ad loaded")
                    // Showing the ad as soon as it loads keeps the splash up only as long as the
                    // load takes.
                    showAd()
                }

                override fun onAdFailedToLoad(err: LoadAdError) {
                    super.onAdFailedToLoad(err)
                    Log.d(HowFragment.TAG, "Error: ${err.message}")
                    // With the reference cleared, showAd does nothing, so the main screen opens here.
                    mInterstitialAd = null
                    Toast.makeText(this@BaseActivity, "Check Internet connection", Toast.LENGTH_SHORT).show()
                    startMainActivity()

                }
            })
    }

    fun showAd() {
        // Both calls do nothing when mInterstitialAd is null, so showAd with no loaded ad neither
        // shows an ad nor leaves this screen.
        mInterstitialAd?.show(this)
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                Log.i(HowFragment.TAG,"Error: ${adError.message}")
                Toast.makeText(this@BaseActivity, "check your internet connection", Toast.LENGTH_LONG).show()
                startMainActivity()
            }
            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                Log.i(HowFragment.TAG,"showed full content")
            }
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                // A shown ad opens the main screen only once the user closes it.
                startMainActivity()
            }
        }
    }


    override fun onUserEarnedReward(reward: RewardItem) {
        Log.i(HowFragment.TAG, "Earned reward")
    }

    private fun startMainActivity(){
        // finish removes this screen, so Back from MainActivity does not return to the splash.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    companion object {
        /**
         * Resolves to the simple class name, "BaseActivity".
         */
        val TAG: String = BaseActivity::class.java.simpleName
    }


}
