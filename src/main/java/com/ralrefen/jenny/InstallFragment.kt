/*
 * Shows the install screen, with a banner ad and a button that starts DownloadActivity, sometimes
 * after a full-screen interstitial. onCreateView launches the interstitial load through setAds and
 * wires up the banner and the button. The load callback stores the ad in mInterstitialAd and makes
 * the button visible. A tap starts DownloadActivity directly when no interstitial is held;
 * otherwise it shows the ad and leaves the start to the ad's full-screen callback. Unlike the
 * other two screens, it leaves by starting an activity rather than through the navigation graph.
 */
package com.ralrefen.jenny

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InstallFragment : Fragment() {
    private lateinit var btnNext: Button
    private lateinit var mAdView: AdView
    /**
     * Used only for the interstitial load; bAdRequest below goes to the banner.
     */
    private val adRequest = AdRequest.Builder().build()
    private val bAdRequest = AdRequest.Builder().build()
    private var mInterstitialAd: InterstitialAd? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root: View = inflater.inflate(R.layout.fragment_install, container, false)
        Toast.makeText(
            requireContext(),
            "fetching resources",
            Toast.LENGTH_SHORT
        ).show()

        // Runs before btnNext is assigned; the load callbacks set btnNext's visibility, so they
        // depend on firing after this method has assigned it.
        setAds()

        // The button's view id is btnContinue, the same id the other screens use for their
        // continue button.
        btnNext = root.findViewById(R.id.btnContinue)

        //set banner ad
        mAdView = root.findViewById(R.id.adView)
        mAdView.loadAd(bAdRequest)

        btnNext.setOnClickListener {
            when (mInterstitialAd == null) {
                true -> {
                    startDownloadActivity()
                }

                else -> {
                    mInterstitialAd?.show(requireActivity())

                    // DownloadActivity starts once the ad is dismissed, or at once if it fails to
                    // show, as an ad already shown does when the user comes back and taps again.
                    mInterstitialAd?.fullScreenContentCallback = object :
                        FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent()

                            startDownloadActivity()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            super.onAdFailedToShowFullScreenContent(adError)
                            Log.d(IntoFragment.TAG, "Error: ${adError.message}")
                            startDownloadActivity()
                        }
                    }
                }
            }

        }

        return root
    }

    /**
     * Loads an interstitial for interstitial_ad_unit_id; on success or failure the callback
     * updates mInterstitialAd and makes btnNext visible.
     */
    private fun setAds() {
        InterstitialAd.load(requireContext(),
            getString(R.string.interstitial_ad_unit_id),
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Handle the error.
                    Log.d(IntoFragment.TAG, "Error: ${adError.message}")
                    mInterstitialAd = null
                    btnNext.visibility = View.VISIBLE
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    Log.d(IntoFragment.TAG, "Ad was loaded.")
                    mInterstitialAd = interstitialAd
                    btnNext.visibility = View.VISIBLE
                }
            })
    }

    /**
     * Both the direct path and the ad callbacks end here; the hosting activity is not finished, so
     * pressing back returns to this screen.
     */
    private fun startDownloadActivity() {
        val intent = Intent(requireActivity(), DownloadActivity::class.java)
        startActivity(intent)
    }

    companion object {
        val TAG: String = InstallFragment::class.java.simpleName
    }
}
