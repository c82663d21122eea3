/*
 * Runs BaseActivity and MainActivity under Robolectric and walks the guide's steps by clicking
 * Continue, checking which activity each screen starts. Interstitials load only with a connected
 * network and can be shown once; both the load and the show answer on the main looper, so every
 * helper idles it afterwards. step() finds the fragment on screen as the primary navigation
 * fragment of the NavHostFragment's child manager. spendAd shows a step's ad early, so Continue's
 * own show fails and the failure path is covered.
 */
package com.ralrefen.jenny

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The splash screen and the guide that MainActivity hosts. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the activity from the manifest's launch intent, as the launcher would. Idling lets
     * its ad load, show and close.
     */
    private fun launch(): BaseActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(BaseActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun openGuide(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /**
     * The activity's primary navigation fragment is the NavHostFragment, and its child manager's
     * primary fragment is the current step. Each !! fails the test if a fragment is missing.
     */
    private fun MainActivity.step(): Fragment =
        supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment!!

    private fun MainActivity.clickContinue() {
        val button = step().requireView().findViewById<Button>(R.id.btnContinue)
        // Checked first, because performClick works on a hidden button too.
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        idle()
    }

    /** Spends the current step's ad: its one showing is used up, so Continue's show fails. */
    private fun MainActivity.spendAd(): InterstitialAd {
        val ad = mInterstitialAd(step())
        ad.show(this)
        idle()
        return ad
    }

    /**
     * getDeclaredField looks only at the fragment's own class, so the field must be declared there
     * and not in a superclass.
     */
    private fun mInterstitialAd(step: Fragment) =
        step.javaClass.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(step) as InterstitialAd

    @Test
    fun `the splash screen opens the main screen once its ad is closed, or fails to show`() {
        val splash = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        splash.showAd() // the ad's one showing is spent, so this show fails
        idle()
        // A failed show must start MainActivity again, just as a closed ad did.
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun `without a network the splash screen says so and opens the guide, whose steps go on without ads`() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no network every ad load fails, so each Continue below must work without an ad.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = launch()
        assertEquals("Check Internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)

        val main = openGuide()
        main.clickContinue()
        main.clickContinue()
        main.clickContinue()
        // Three clicks pass through the three steps, and the last one opens the download screen.
        assertEquals(DownloadActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun `Continue leads through the guide's steps to the download screen`() {
        val main = openGuide()
        assertTrue(main.step() is IntoFragment)
        main.clickContinue()
        assertTrue(main.step() is HowFragment)
        main.clickContinue()
        assertTrue(main.step() is InstallFragment)
        main.clickContinue()
        assertEquals(DownloadActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // Back from the download screen: the last step's ad is spent, and Continue opens it again.
        main.clickContinue()
        assertEquals(DownloadActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun `an ad that fails to show keeps the first step and another ad loads, and the second step goes on`() {
        val main = openGuide()
        val into = main.step()
        val ad = main.spendAd()
        main.clickContinue()
        // Identity check: the same fragment instance stays, not a new copy of the step.
        assertTrue(main.step() === into)
        // A failed show must load a new ad into the field.
        assertNotSame(ad, mInterstitialAd(into))
        main.clickContinue()
        assertTrue(main.step() is HowFragment)
        // The second step's ad is spent too, and Continue must still move on.
        main.spendAd()
        main.clickContinue()
        assertTrue(main.step() is InstallFragment)
    }
}
