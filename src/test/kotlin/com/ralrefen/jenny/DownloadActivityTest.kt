/*
 * Runs DownloadActivity under Robolectric with InstantDownloadManager as its DownloadManager. By
 * default, each enqueued request reports itself finished, or reports the status a test set
 * beforehand, as soon as the activity queries it. Each test opens the activity and idles the main
 * looper so the opening ad has closed. It then clicks Download through clickDownload, which waits
 * until the activity's background updates reach the progress text. complete() hands the completion
 * broadcast straight to the activity's registered receiver. All tests reach the download service's
 * shadow through the manager field, and they set its status before clicking Download because
 * enqueue copies it into each new request.
 */
package com.ralrefen.jenny

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.database.Cursor
import android.database.CursorWrapper
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The host's DownloadManager for these tests: each download is [SIZE] bytes long and completes at
 * once, unless a test sets [status], and its cursor answers getInt for the size columns as a device's
 * does (the stock one answers 0). [queriedBy] is the thread of the last query.
 */
@Implements(DownloadManager::class)
class InstantDownloadManager : ShadowDownloadManager() {
    /**
     * Copied into each request at enqueue, so a change here reaches only requests enqueued
     * afterwards.
     */
    var status = DownloadManager.STATUS_SUCCESSFUL
    /**
     * Volatile because the querying thread writes it while the test thread waits for it to become
     * non-null.
     */
    @Volatile var queriedBy: Thread? = null

    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long = super.enqueue(request).also {
        // Total and downloaded sizes are both SIZE, so a request looks complete at once. The
        // labelled this is needed because the request's shadow has its own status.
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).apply { totalSize = SIZE; bytesSoFar = SIZE; status = this@InstantDownloadManager.status }
    }

    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query).also { queriedBy = Thread.currentThread() }) {
        // The status column keeps its own int; every other column is read as a long and narrowed,
        // so the size columns give SIZE rather than 0.
        override fun getInt(column: Int) =
            if (column == getColumnIndex(DownloadManager.COLUMN_STATUS)) super.getInt(column) else getLong(column).toInt()
    }

    companion object {
        /**
         * Serves as both total and downloaded bytes, which gives the 100% and the "1.5 MB  /  1.5
         * MB" the first test expects.
         */
        const val SIZE = 1572864L
    }
}

/** The download screen: its ads, the download, its completion and Cancel. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InstantDownloadManager::class])
class DownloadActivityTest {
    /**
     * Tests read requests and set the status through this field.
     */
    private val manager =
        Shadow.extract<InstantDownloadManager>(RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE))

    /**
     * Runs the tasks queued on the main looper, including the load and show answers that
     * InterstitialAd posts there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() runs create, start and resume. Idling then lets the first ad load and close before
     * the test looks at the screen.
     */
    private fun open(): DownloadActivity =
        Robolectric.buildActivity(DownloadActivity::class.java).setup().get().also { idle() }

    /** Clicks Download and waits for the polling thread's last update. */
    private fun DownloadActivity.clickDownload(): ShadowDownloadManager.ShadowRequest {
        findViewById<Button>(R.id.bt_download_button).performClick()
        // Lets the ad shown by the click answer, so the download can start.
        idle()
        val progress = findViewById<TextView>(R.id.progressTxt)
        // Waits up to 500 rounds of 10 ms, idling each round, because progress comes from another
        // thread and reaches the view through the main looper.
        for (i in 1..500) {
            if (progress.text.isNotEmpty()) break
            Thread.sleep(10)
            idle()
        }
        // One click must enqueue exactly one request. The returned shadow lets tests read its
        // fields and change its status.
        assertEquals(1, manager.requestCount)
        return Shadow.extract(manager.getRequest(0))
    }

    /** Delivers the download-complete broadcast to the activity's receiver, as Android does. */
    private fun DownloadActivity.complete() {
        // single fails the test unless exactly one receiver is registered for download completion.
        val receiver = shadowOf(application).registeredReceivers
            .single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }.broadcastReceiver
        // Calls onReceive directly with the activity as the context.
        receiver.onReceive(this, Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        // Runs the main-looper tasks due within the next 500 ms before the test inspects the
        // result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun `the first ad reveals Download, which enqueues the add-on and shows its progress`() {
        val activity = open()
        // Before any click, the progress bar is hidden but the Download section is already shown.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progress_Bar).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linearDownload).visibility)

        val request = activity.clickDownload()
        assertEquals("https://downloads.example/craft/raw/main/jeny.mcaddon", request.uri.toString())
        assertEquals("jeny", request.title)
        val addons = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".addon")
        // Compared as File paths, so the form of the destination URI does not matter.
        assertEquals(File(addons, "jeny.mcaddon").path, File(request.destination.path!!).path)
        // Checks only that Wi-Fi is among the allowed networks; other bits may be set too.
        assertTrue(request.allowedNetworkTypes and DownloadManager.Request.NETWORK_WIFI != 0)
        assertEquals("Progress: 100%", activity.findViewById<TextView>(R.id.progressTxt).text.toString())
        assertEquals("1.5 MB  /  1.5 MB", activity.findViewById<TextView>(R.id.data).text.toString())
    }

    @Test
    fun `a completed download is offered with an Open with chooser, a failed one says so`() {
        val activity = open()
        val request = activity.clickDownload()
        // Creates the parent folder, then the file, so a file exists at the destination when
        // completion is handled.
        File(request.destination.path!!).apply { parentFile!!.mkdirs(); createNewFile() }
        activity.complete()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Open with", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The chooser wraps the view intent. Its data must be a content URI under the app's
        // provider authority, with read permission granted.
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.ralrefen.jenny.provider", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Later queries of this request report failure, so the second completion takes the failure
        // path.
        request.status = DownloadManager.STATUS_FAILED
        activity.complete()
        assertEquals("Download Failed!!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `without a network the screen says so, and Download is revealed and starts the download`() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes InterstitialAd.load fail, so no ad loads or shows.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val activity = open()
        assertEquals("check internet connection", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.linearDownload).visibility)
        activity.clickDownload()
    }

    @Test
    fun `ads that fail to show still reveal Download and start the download`() {
        val activity = open()
        // Hidden first, so only the showAd below can make the section visible again.
        val section = activity.findViewById<View>(R.id.linearDownload).apply { visibility = View.GONE }
        // An ad shows once: the first one was shown on opening, and the Download one is shown below,
        // so showing either again fails.
        DownloadActivity::class.java.getDeclaredMethod("showAd").apply { isAccessible = true }.invoke(activity)
        idle()
        assertEquals(View.VISIBLE, section.visibility)
        // Reflection needs the field name to match the activity's; a rename fails only when the
        // test runs.
        val ad = DownloadActivity::class.java.getDeclaredField("mInterstitialAd").apply { isAccessible = true }.get(activity)
        (ad as InterstitialAd).show(activity)
        idle()
        // clickDownload still expects exactly one request, so a failed show must still start the
        // download.
        activity.clickDownload()
    }

    @Test
    fun `Cancel removes the download, and its progress thread then ends`() {
        val activity = open()
        // Set before the click, so the request never reports completion and the poller keeps
        // running.
        manager.status = DownloadManager.STATUS_RUNNING
        activity.findViewById<Button>(R.id.bt_download_button).performClick()
        shadowOf(Looper.getMainLooper()).runOneTask() // the ad closes and the progress thread starts
        // Waits up to about 5 s for a query. The !! on the next line fails the test if no query
        // came.
        for (i in 1..500) if (manager.queriedBy == null) Thread.sleep(10)
        val poller = manager.queriedBy!!
        var crash: Throwable? = null
        // An exception on the poller would not reach the test thread, so it is captured here for
        // the assertion below.
        poller.setUncaughtExceptionHandler { _, e -> crash = e }

        val buttons = ArrayList<View>()
        // Finds Cancel by its text across the whole window; single requires exactly one such view.
        activity.window.decorView.findViewsWithText(buttons, "Cancel", View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
        assertEquals(0, manager.requestCount)
        // Waits at most 5 s. A poller still alive after that kept running once its download was
        // removed.
        poller.join(5000)
        assertFalse(poller.isAlive)
        assertNull(crash)
    }
}
