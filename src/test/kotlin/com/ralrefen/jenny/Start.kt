package com.ralrefen.jenny

import android.app.Activity
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does, from the manifest's launcher entry, follows each activity that it
 * starts while the main looper settles, and prints what the user then sees. It is no test:
 * Surefire runs it only when named (see README).
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity?.let { println("${it.javaClass.simpleName} started ${type.simpleName} (finishing: ${it.isFinishing})") }
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            intent = shadowOf(activity).nextStartedActivity
        }
        val step = (activity as? FragmentActivity)?.supportFragmentManager?.primaryNavigationFragment
            ?.childFragmentManager?.primaryNavigationFragment
        println("The user sees ${activity!!.javaClass.simpleName}" + (step?.let { " showing ${it.javaClass.simpleName}" } ?: ""))
    }
}
