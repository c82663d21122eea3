/*
 * Shows the Into screen, with a banner ad and a button that moves on to the How screen, sometimes
 * after an interstitial. onCreateView begins the interstitial load through setAds, starts the
 * banner and wires up the button. mInterstitialAd, filled by the load callback, decides what a tap
 * does. With no ad held, the tap navigates at once; otherwise the ad is shown, and the How screen
 * is reached when the ad is dismissed.
 */
package com.ralrefen.jenny

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class IntoFragment : Fragment() {
    /**
     * Passed to the interstitial load; bAdRequest is the separate request given to the banner.
     */
    private val adRequest = AdRequest.Builder().build()
    private val bAdRequest = AdRequest.Builder().build()
    private lateinit var mAdView: AdView
    private var mInterstitialAd: InterstitialAd? = null
    private lateinit var btnNext: Button


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "Opened Into Screen")
        Toast.makeText(requireContext(), "fetching resources", Toast.LENGTH_SHORT).show()
        val root = inflater.inflate(R.layout.fragment_into, container, false)

        // Called before btnNext is assigned; the load callbacks change btnNext's visibility, so
        // they depend on arriving after onCreateView has set it.
        setAds()

        mAdView = root.findViewById(R.id.adView)
        mAdView.loadAd(bAdRequest)


        btnNext = root.findViewById(R.id.btnContinue)
        btnNext.setOnClickListener {
            when (mInterstitialAd == null) {
                true -> {
                    findNavController().navigate(R.id.action_intoFragment_to_howFragment)
                }

                else -> {
                    mInterstitialAd?.show(requireActivity())
                    mInterstitialAd?.fullScreenContentCallback =
                        object : FullScreenContentCallback() {
                            override fun onAdDismissedFullScreenContent() {
                                super.onAdDismissedFullScreenContent()
                                findNavController().navigate(R.id.action_intoFragment_to_howFragment)
                            }

                            // When the ad cannot be shown, no navigation happens here; setAds
                            // requests a fresh interstitial instead, and the user stays on this
                            // screen until tapping again.
                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                super.onAdFailedToShowFullScreenContent(adError)
                                Log.d(TAG, "Error: ${adError.message}")
                                setAds()
                            }
                        }
                }
            }
        }
        return root
    }


    /**
     * Reached both from onCreateView and from a failed show, so each new load result replaces
     * whatever mInterstitialAd held.
     */
    private fun setAds() {

        InterstitialAd.load(requireContext(),
            getString(R.string.interstitial_ad_unit_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, "Error: ${adError.message}")
                    mInterstitialAd = null
                    btnNext.visibility = View.VISIBLE
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                    // The button becomes visible once an interstitial is ready, or the load fails.
                    btnNext.visibility = View.VISIBLE
                }
            })
    }

    companion object {
        /**
         * Also the log tag the other two fragments use for their ad-load messages.
         */
        val TAG: String = IntoFragment::class.java.simpleName
    }
}
