/*
 * Downloads a file through the system DownloadManager when a client binds, and reports progress
 * and completion to a registered listener. onBind reads the URL and filename extras, enqueues the
 * request, and registers a content observer and a completion receiver. Each observer change
 * schedules polling of the download's byte counts every 500 ms on a single-thread executor. The
 * polled values go to downLoadHandler, which turns them into a fraction for the listener. The
 * receiver hands over the finished file once completion is broadcast for this download's id.
 * cancelService and onDestroy stop polling and unregister both callbacks.
 */
package com.elvarel.frame.service

import android.app.DownloadManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class DownloadService : Service() {

    companion object {
        const val BUNDLE_KEY_DOWNLOAD_URL: String = "download_url"
        const val BUNDLE_KEY_FILENAME: String = "download_filename"
        const val HANDLE_DOWNLOAD: Int = 1
    }

    /**
     * Set by the bound client through DownloadBinder; progress and completion reports are dropped
     * while it is null.
     */
    private var onProgressListener: OnProgressListener? = null
    private var downLoadBroadcast: BroadcastReceiver? = null
    private lateinit var downloadFile: File
    /**
     * Id returned by enqueue; it is used both for polling and for matching completion broadcasts.
     */
    private var downloadId: Long = 0
    private var downloadManager: DownloadManager? = null
    private var downloadObserver: DownloadChangeObserver? = null
    private var binder: DownloadBinder? = null

    private var scheduledExecutorService: ScheduledExecutorService? = null
    var downLoadHandler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (onProgressListener != null) {
                when (msg.what) {
                    HANDLE_DOWNLOAD -> {
                        // arg1 is bytes so far and arg2 is total bytes; the total stays -1 while
                        // unknown, so those reports are skipped. E.g. 512 of 2048 gives 0.25.
                        if (msg.arg1 >= 0 && msg.arg2 > 0) {
                            onProgressListener!!.onProgress(msg.arg1.toFloat() / msg.arg2)
                        }
                    }
                }
            }
        }
    }

    private val progressRunnable = Runnable { updateProgress() }


    override fun onCreate() {
        super.onCreate()
        binder = DownloadBinder()
    }

    override fun onBind(intent: Intent): IBinder {
        // Both extras are required; a missing one throws here before anything is enqueued.
        val downloadUrl = intent.getStringExtra(BUNDLE_KEY_DOWNLOAD_URL)!!
        val filename = intent.getStringExtra(BUNDLE_KEY_FILENAME)!!
        downloadApk(downloadUrl, filename)
        return binder!!
    }

    private fun downloadApk(downloadUrl: String, fileName: String) {
        downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
        downloadObserver = DownloadChangeObserver()
        registerContentObserver()
        val request = DownloadManager.Request(Uri.parse(downloadUrl))
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
        request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName)
        // Same directory and name as the request, so the listener later gets the path the system
        // writes to; any old file there is deleted first.
        downloadFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (downloadFile.exists()) {
            downloadFile.delete()
        }
        downloadId = downloadManager!!.enqueue(request)
        // Registered after enqueue, once downloadId holds the id that the receiver compares
        // against.
        registerBroadcast()
    }

    private fun registerBroadcast() {
        val filter = IntentFilter()
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED)
        downLoadBroadcast = DownLoadBroadcast()
        registerReceiver(downLoadBroadcast, filter)
    }

    private fun unregisterBroadcast() {
        val receiver = downLoadBroadcast
        if (receiver != null) {
            unregisterReceiver(receiver)
            downLoadBroadcast = null
        }
    }


    private fun registerContentObserver() {
        if (downloadObserver != null) {
            getContentResolver().registerContentObserver(
                Uri.parse("content://downloads/my_downloads"), false, downloadObserver!!
            )
        }
    }

    private fun unregisterContentObserver() {
        if (downloadObserver != null) {
            getContentResolver().unregisterContentObserver(downloadObserver!!)
        }
    }

    private fun close() {
        // close runs from both cancelService and onDestroy, so it skips an executor that is
        // already shut down.
        if (scheduledExecutorService != null && !scheduledExecutorService!!.isShutdown) {
            scheduledExecutorService!!.shutdown()
        }
        if (downLoadHandler != null) {
            // A null token removes every pending message and callback, dropping progress reports
            // still queued.
            downLoadHandler!!.removeCallbacksAndMessages(null)
        }
    }

    private fun updateProgress() {
        // Runs on the executor thread; only the message crosses to the handler, so the listener is
        // called on the handler's thread.
        val bytesAndStatus = getBytesAndStatus(downloadId)
        downLoadHandler!!.sendMessage(
            downLoadHandler!!.obtainMessage(
                HANDLE_DOWNLOAD,
                bytesAndStatus[0],
                bytesAndStatus[1],
                bytesAndStatus[2]
            )
        )
    }

    /**
     * 通过查询条件，获取下载文件的下载状态以及下载进度
     */
    private fun getBytesAndStatus(downloadId: Long): IntArray {
        // Defaults are -1 bytes so far, -1 total and status 0; they are returned unchanged when no
        // row matches the id, and the handler's checks then ignore them.
        val bytesAndStatus = intArrayOf(-1, -1, 0)
        val query = DownloadManager.Query().setFilterById(downloadId)
        var c: Cursor? = null
        try {
            c = downloadManager!!.query(query)
            if (c != null && c.moveToFirst()) {
                bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                Log.i("Download", "${bytesAndStatus[0]}/${bytesAndStatus[1]}")
            }
        } finally {
            c?.close()
        }
        return bytesAndStatus
    }

    fun setOnProgressListener(onProgressListener: OnProgressListener?) {
        this.onProgressListener = onProgressListener
    }

    fun cancelService() {
        if (downloadManager != null) {
            // Removes the download from DownloadManager by its id before teardown.
            downloadManager!!.remove(downloadId)
        }
        close()
        unregisterBroadcast()
        unregisterContentObserver()
    }

    override fun onDestroy() {
        super.onDestroy()
        close()
        unregisterBroadcast()
        unregisterContentObserver()
    }

    interface OnProgressListener {
        fun onProgress(fraction: Float)
        fun onProgressDone(downloadFile: File)
    }

    inner class DownloadBinder : Binder() {
        fun getService(): DownloadService {
            return this@DownloadService
        }
    }


    /**
     * Passing downLoadHandler delivers onChange on that handler's thread; creating the observer
     * also creates the polling executor.
     */
    private inner class DownloadChangeObserver : ContentObserver(downLoadHandler) {
        init {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        }

        override fun onChange(selfChange: Boolean) {
            // Each change notification schedules another fixed-rate task that starts at once; all
            // of them stop only when close shuts down the executor.
            scheduledExecutorService!!.scheduleAtFixedRate(progressRunnable, 0, 500, TimeUnit.MILLISECONDS)
        }
    }

    private inner class DownLoadBroadcast : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            when (intent.action) {
                DownloadManager.ACTION_DOWNLOAD_COMPLETE -> {
                    // Only a broadcast whose id equals downloadId, and is not the -1 default,
                    // reaches the listener with the downloaded file.
                    if (downloadId == downId && downId != -1L && downloadManager != null && onProgressListener != null) {
                        onProgressListener!!.onProgressDone(downloadFile)
                    }
                }
            }
        }
    }
}
