/*
 * Shows the How screen, with a banner ad and a Continue button that leads on to the install
 * screen, sometimes through a full-screen interstitial. onCreateView starts the interstitial load
 * through setAds, then wires up the banner and the button. The load callback stores the ad in
 * mInterstitialAd and makes the button visible. A tap navigates at once when no interstitial is
 * held; otherwise it shows the ad and navigates from its full-screen callback.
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

class HowFragment : Fragment() {
    private lateinit var btnContinue: Button
    private lateinit var mAdView: AdView
    /**
     * One request object is built per fragment instance and passed to both the banner and the
     * interstitial load.
     */
    private val bAdRequest = AdRequest.Builder().build()
    /**
     * Null until an interstitial loads, and set back to null when a load fails; the click handler
     * reads it to choose between navigating at once and showing the ad.
     */
    private var mInterstitialAd: InterstitialAd? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        Log.d(TAG, "Opened How Screen")
        val root: View = inflater.inflate(R.layout.fragment_how, container, false)
        Toast.makeText(
            requireContext(),
            "fetching resources",
            Toast.LENGTH_SHORT
        ).show()

        // Called before btnContinue is assigned below; the load callbacks write to btnContinue, so
        // they rely on arriving after onCreateView has set it.
        setAds()

        btnContinue = root.findViewById(R.id.btnContinue)

        //set banner ad
        mAdView = root.findViewById(R.id.adView)
        mAdView.loadAd(bAdRequest)

        //set click event for btn
        btnContinue.setOnClickListener {
            // For example, if the load failed or has not finished, mInterstitialAd is still null
            // and the tap goes straight to the install screen.
            when (mInterstitialAd == null) {
                true -> {
                    findNavController().navigate(R.id.action_howFragment_to_installFragment)
                }

                else -> {
                    mInterstitialAd?.show(requireActivity())

                    // On this path, navigation follows the ad's dismissal, or its failure to show.
                    mInterstitialAd?.fullScreenContentCallback = object :
                        FullScreenContentCallback() {
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                            Log.i(TAG, "Error: ${adError.message}")
                            findNavController().navigate(R.id.action_howFragment_to_installFragment)
                        }

                        override fun onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent()
                            Log.i(TAG, "showed full content")
                        }

                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()
                            findNavController().navigate(R.id.action_howFragment_to_installFragment)
                        }
                    }
                }
            }
        }

        return root
    }

    /**
     * Requests an interstitial for the interstitial_ad_unit_id_how unit; the result comes back
     * through the callback object, not as a return value.
     */
    private fun setAds() {
        InterstitialAd.load(requireContext(),
            getString(R.string.interstitial_ad_unit_id_how),
            bAdRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Handle the error.
                    Log.d(IntoFragment.TAG, "Error: ${adError.message}")
                    mInterstitialAd = null
                    btnContinue.visibility = View.VISIBLE
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(IntoFragment.TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                    // The button is made visible once an interstitial is ready, or the load fails.
                    btnContinue.visibility = View.VISIBLE
                }
            })
    }

    companion object {
        /**
         * The class's simple name, used as the log tag for the screen-opened and show-error
         * messages.
         */
        val TAG: String = HowFragment::class.java.simpleName
    }
}
