/*
 * Downloads a single add-on archive through the system DownloadManager, with interstitial ads
 * placed in front of both the screen and the download button. onCreate requests storage
 * permissions below API 33, looks up the views and starts setAds, whose first ad reveals the
 * download section once it is dismissed or fails. The button then shows the second ad if it has
 * loaded, and calls download either way. download enqueues the request through downloadFile and
 * starts a background thread that polls the download's row to update the progress and size texts.
 * That thread shares the isDownloading flag and downloadId with the completion receiver and
 * cancel; the receiver, registered between onStart and onStop, opens the finished file in a
 * chooser or reports a failure.
 */
package com.ralrefen.jenny

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.gun0912.tedpermission.PermissionListener
import com.gun0912.tedpermission.TedPermissionUtil
import com.gun0912.tedpermission.normal.TedPermission

import java.io.File

class DownloadActivity : AppCompatActivity(), OnUserEarnedRewardListener {


    companion object {
        /**
         * The last path segment of this address supplies fileName and title below, and
         * downloadFile enqueues this same address.
         */
        private const val url = "https://downloads.example/craft/raw/main/jeny.mcaddon"
        val TAG: String = DownloadActivity::class.java.simpleName
    }

    /**
     * Assigned only in downloadFile; the poller in download and cancel each fetch their own
     * DownloadManager instead of reading this field.
     */
    private lateinit var manager: DownloadManager
    private lateinit var dlButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var progressTxt: TextView
    /**
     * Holds the download controls; only the setAds and showAd callbacks make it visible, hiding
     * progressBar at the same moment.
     */
    private lateinit var linearDownload: View
    /**
     * True from downloadFile until the poller sees success or a missing row, or until the
     * completion receiver runs; the poller loops only while it stays true.
     */
    private var isDownloading = false
    private lateinit var sizeTxt: TextView
    /**
     * First interstitial, which showAd displays as soon as it loads.
     */
    private var mInterstitialAd_1: InterstitialAd? = null
    private lateinit var mAdView: AdView

    /**
     * Text after the last '/', so for the address above this is "jeny.mcaddon".
     */
    private val fileName =
        url.substring(url.lastIndexOf('/') + 1)
    /**
     * Drops the extension, so "jeny.mcaddon" gives "jeny"; with no '.' in fileName, lastIndexOf
     * returns -1 and substring throws during construction.
     */
    private val title = fileName.substring(0, fileName.lastIndexOf('.'))

    /**
     * Stays -1 until a download is enqueued; cancel and the poller both query by this id.
     */
    private var downloadId: Long = -1

    /**
     * Separate requests are kept for the first interstitial, the second interstitial and the
     * banner.
     */
    private val adRequest = AdRequest.Builder()
        .build()
    private val intAdRequest = AdRequest.Builder()
        .build()
    private val bAdRequest = AdRequest.Builder()
        .build()
    /**
     * Second interstitial, kept for the download button; it is null until it loads and is set back
     * to null if loading fails.
     */
    private var mInterstitialAd: InterstitialAd? = null

    /**
     * Public Downloads directory; download() creates its .addon subfolder, which matches the
     * destination set in downloadFile.
     */
    private val downloadPath: File =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    private val onDownloadComplete: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Cleared for every broadcast received, before the action is checked, and this also
            // ends the polling thread's loop.
            isDownloading = false

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent?.action) {
                // Reads the id carried by the broadcast rather than the stored downloadId, falling
                // back to 0 if the extra is missing.
                val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0)
                val query: DownloadManager.Query = DownloadManager.Query()
                query.setFilterById(downloadId)

                // If context is null, the safe call yields null and the cast to the non-null
                // DownloadManager throws.
                val dm = (context?.getSystemService(DOWNLOAD_SERVICE) as DownloadManager)

                val cursor: Cursor = dm.query(query)

                // moveToFirst returns false on an empty cursor, so a missing row leads straight to
                // close with nothing shown.
                if (cursor.moveToFirst() && cursor.count > 0) {

                    when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {

                        DownloadManager.STATUS_SUCCESSFUL -> {
                            // COLUMN_LOCAL_URI holds a file: URI, and its path becomes the File
                            // below.
                            val filePathUri: Uri = Uri.parse(
                                cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                            )
                            println("File uri: $filePathUri")

                            val filePath = filePathUri.path
                            val file = File(filePath!!)

                            // From API 24 (N) a content URI from the "<package>.provider"
                            // FileProvider is used, because file: URIs cannot be handed to other
                            // apps there; older versions pass the file URI directly.
                            val fileContentUri: Uri =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
                                    context!!,
                                    context.packageName + ".provider",
                                    file
                                ) else Uri.fromFile(
                                    file
                                )

                            // The chooser opens only when the file is on disk; otherwise a
                            // successful download ends silently.
                            if (file.exists()) {

                                // Posted to the main looper so the chooser launches on the UI
                                // thread, 500 ms after the broadcast.
                                android.os.Handler(Looper.getMainLooper()).postDelayed({
                                    openFile(
                                        context,
                                        fileContentUri
                                    )
                                }, 500)

                            }
                        }

                        // Any other status, such as paused or pending, matches no branch and does
                        // nothing.
                        DownloadManager.STATUS_FAILED -> {
                            Toast.makeText(this@DownloadActivity, "Download Failed!!", Toast.LENGTH_LONG)
                                .show()
                        }
                    }
                }
                cursor.close()
            }
        }
    }

    /**
     * Granting does nothing; a denial lists the denied permissions in a toast.
     */
    private var permissionListener: PermissionListener = object : PermissionListener {
        override fun onPermissionGranted() {}
        override fun onPermissionDenied(deniedPermissions: List<String>) {
            Toast.makeText(this@DownloadActivity, "Permission Denied\n$deniedPermissions", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)

        // Storage permissions are requested only below API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            checkPermissions()
        }

        Toast.makeText(this, "fetching resources..", Toast.LENGTH_SHORT).show()
        // setAds runs before the view fields are assigned; its load callbacks, which touch
        // progressBar and linearDownload, only run later.
        setAds()
        progressBar = findViewById(R.id.progress_Bar)
        dlButton = findViewById(R.id.bt_download_button)
        progressTxt = findViewById(R.id.progressTxt)
        linearDownload = findViewById(R.id.linearDownload)
        sizeTxt = findViewById(R.id.data)
        mAdView = findViewById(R.id.adView)

        mAdView.loadAd(bAdRequest)

        dlButton.setOnClickListener {

            // When the second interstitial has loaded, the download starts after the ad is
            // dismissed or fails to show. Otherwise it starts at once.
            if (mInterstitialAd != null) {
                mInterstitialAd?.show(this)
                // Both outcomes lead to download(), so the download still starts when the ad
                // cannot be shown.
                mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        download()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        super.onAdFailedToShowFullScreenContent(adError)
                        Log.d(IntoFragment.TAG, "Error: ${adError.message}")
                        download()
                    }

                }

            } else {
                download()

            }


        }
    }








    /**
     * Loads two interstitials. The first is shown as soon as it loads, and dismissing it, or its
     * failure to load or show, reveals the download section. The second is kept for the download
     * button.
     */
    private fun setAds() {
        /*
        Interstitial Ad
         */

        InterstitialAd.load(
            this, getString(R.string.interstitial_ad_unit_id_down_1), adRequest, object : InterstitialAdLoadCallback() {
                // Stores the ad and shows it immediately through showAd.
                override fun onAdLoaded(ad: InterstitialAd) {
                    super.onAdLoaded(ad)
                    mInterstitialAd_1 = ad
                    Log.d(HowFragment.TAG, "Ad loaded")

                    showAd()

                }

                // A failed load reveals the download section at once, so the screen does not stay
                // waiting on the ad.
                override fun onAdFailedToLoad(err: LoadAdError) {
                    super.onAdFailedToLoad(err)
                    Log.d(HowFragment.TAG, "Error: " + err.message)
                    mInterstitialAd_1 = null

                    Toast.makeText(this@DownloadActivity, "check internet connection", Toast.LENGTH_SHORT).show()
                    progressBar.visibility = View.INVISIBLE
                    linearDownload.visibility = View.VISIBLE

                }
            }
        )

        // Only stores the second ad; the download button decides later whether to show it.
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id_down), intAdRequest, object : InterstitialAdLoadCallback(){
            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Handle the error
                Log.d(IntoFragment.TAG, "Error: ${adError.message}")
                mInterstitialAd = null
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                Log.d(IntoFragment.TAG, "Ad was loaded.")
                mInterstitialAd = interstitialAd

            }

        })

    }

    /**
     * Required by OnUserEarnedRewardListener and only logs; nothing in this class loads a rewarded
     * ad.
     */
    override fun onUserEarnedReward(reward: RewardItem) {
        Log.i(HowFragment.TAG, "Earned reward")
    }

    private fun showAd() {
        if (mInterstitialAd_1 != null) {
            mInterstitialAd_1?.show(this)
        }
        // The callback is set after show(); if the ad is null, both this step and the show are
        // skipped.
        mInterstitialAd_1?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                Log.i(TAG, "Error: ${adError.message}")
                progressBar.visibility = View.INVISIBLE
                linearDownload.visibility = View.VISIBLE
            }

            // Showing the ad changes no views; the section waits for dismissal.
            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                Log.i(TAG, "showed full content")

            }

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                Log.i(TAG, "showed full content")

                progressBar.visibility = View.INVISIBLE

                linearDownload.visibility = View.VISIBLE
            }
        }


    }



    /**
     * Without granted permissions it only shows a toast and leaves isDownloading unchanged, but
     * the polling thread below is still started.
     */
    fun download() {

        if (TedPermissionUtil.isGranted()) {

            // Creates Downloads/.addon beforehand so the destination set in downloadFile exists;
            // the result of mkdirs is not checked.
            val dir = File("$downloadPath/.addon/") //it is folder in downloads
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // The id is stored for cancel and the poller, and downloadFile sets isDownloading to
            // true before the thread below starts.
            downloadId = downloadFile(title, "Downloading...", url)
        } else {
            Toast.makeText(this, "allow permissions first", Toast.LENGTH_LONG).show()
        }
        // Polls DownloadManager until isDownloading turns false. The flag is set in downloadFile()
        // and cleared here on success or once the download is gone, or by the completion receiver.
        // If no download was enqueued, the loop body never runs.
        Thread(Runnable {
            while (isDownloading) {


                // A fresh manager and query are built on each pass of the loop.
                val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

                val q = DownloadManager.Query()

                q.setFilterById(downloadId)

                val cursor = manager.query(q)
                // Cancel removes the download, which leaves no row to read and ends the polling.
                if (!cursor.moveToFirst()) {
                    cursor.close()
                    isDownloading = false
                    break
                }

                val bytes_downloaded =
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                // DownloadManager reports -1 here while the total size is still unknown.
                val bytes_total =
                    cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // On success the flag is cleared but this pass still finishes, so the final
                // progress is displayed.
                if (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    isDownloading = false
                }
                // Multiplies as Long before dividing so large counts do not overflow: 512000 of
                // 2048000 gives 51200000 / 2048000 = 25. A total of 0 or -1 gives 0.
                val dl_progressStr =
                    (if (bytes_total > 0) bytes_downloaded.toLong() * 100 / bytes_total else 0).toString()
                val dl_progressSz = human(bytes_downloaded.toDouble())
                val dl_progressTot = human(bytes_total.toDouble())

                // UI changes are posted to the main thread, and the cursor is closed there after
                // its values have already been read.
                runOnUiThread {
                    // Set on every update; nothing in this class makes the button clickable again.
                    dlButton.isClickable = false
                    progressTxt.text = "Progress: ${dl_progressStr}%"
                    sizeTxt.text = "$dl_progressSz  /  $dl_progressTot"
                    cursor.close()
                }
            }
        }).start()

    }


    /**
     * Registered in onStart and unregistered in onStop, so completions that arrive while the
     * activity is stopped are not received here.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        registerReceiver(onDownloadComplete, filter)
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(onDownloadComplete)
    }

    /**
     * Thresholds are powers of 1024: 1073741824 is 1024³ and 1048576 is 1024². For example, 1536
     * gives "2 kB" because kB is rounded to a whole number, 1572864 gives "1.5 MB", and 500.0
     * gives "500.0 bytes" because the Double is printed as is.
     */
    private fun human(bytes: Double): String {
        return if (bytes >= 1073741824) String.format("%.1f GB", bytes / 1073741824)
        else if (bytes >= 1048576) String.format("%.1f MB", bytes / 1048576)
        else if (bytes >= 1024) String.format("%.0f kB", bytes / 1024)
        else "${bytes} bytes"
    }

    /**
     * Offers the file to apps handling ACTION_VIEW with the generic octet-stream type; the read
     * grant lets the chosen app open a FileProvider content URI.
     */
    private fun openFile(context: Context, fileContentUri: Uri) {
        val openIntent = Intent(Intent.ACTION_VIEW)
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        openIntent.setDataAndType(fileContentUri, "application/octet-stream")
        context.startActivity(Intent.createChooser(openIntent, "Open with"))
    }

    /**
     * The fileName parameter receives title, so the destination becomes
     * Downloads/.addon/jeny.mcaddon; returns the id that enqueue assigns.
     */
    private fun downloadFile(fileName: String, desc: String, url: String): Long {

        manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // Set before enqueue so that the poller started afterwards by download() enters its loop.
        isDownloading = true

        Toast.makeText(this, "Downloading...", Toast.LENGTH_LONG).show()
        val uri = Uri.parse(url)

        // Create request for android download manager
        val request = DownloadManager.Request(uri)
            .setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI
            )
            .setTitle(fileName)
            .setDescription(desc)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION
            )
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "/.addon/$fileName.mcaddon"
            )

        // Hands the request to the system service, which carries out the transfer apart from this
        // activity.
        return manager.enqueue(request)
    }

    /**
     * Requests read and write external storage; the listener above handles the result.
     */
    private fun checkPermissions() {
        TedPermission.create()
            .setPermissionListener(permissionListener)
            .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
            .setPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .check()
    }

    fun cancel(view: View) {

        val m = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        // Removing the download also deletes any partial or finished file, and the poller's next
        // query then finds no row.
        m.remove(downloadId)
    }
}
