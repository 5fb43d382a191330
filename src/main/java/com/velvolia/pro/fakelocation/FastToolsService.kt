/*
 * Runs a foreground service that shows a floating toolbar overlay and, while active, watches the
 * clipboard for copied coordinate pairs. A start_fast_tools extra creates and shows the toolbar
 * and registers clipListener once. A stop_fast_tools extra unregisters the listener, hides the
 * toolbar, clears both fields and stops the service. clipListener parses the copied text and,
 * through the companion helpers, shows a ClipboardIconView at the first two coordinates found. If
 * the service is destroyed while the toolbar field is still set, onDestroy broadcasts a restart
 * request that RestartService handles.
 */
package com.velvolia.pro.fakelocation

import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.crashlytics.android.Crashlytics
import com.velvolia.pro.fakelocation.clipboard.ClipboardIconView
import com.velvolia.pro.fakelocation.fasttools.FastToolbarView
import com.velvolia.pro.fakelocation.util.AppUtils

class FastToolsService : Service() {
    /**
     * Set by a start command and cleared by a stop command; onDestroy reads it to tell a stop
     * command from any other end of the service.
     */
    private var toolbarController: FastToolbarView? = null
    private var clipboardManager: ClipboardManager? = null
    private var clipOverlay: ClipboardIconView? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        AppUtils.showForegroundNotification(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Both flags are read from the same intent, start first, so an intent carrying both starts
        // the tools and then stops them at once. An intent without extras changes nothing.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getBooleanExtra("start_fast_tools", false)) {
                // The null checks make repeated start commands harmless: no second toolbar is
                // shown and no second listener is added.
                if (this.toolbarController == null) {
                    this.toolbarController = FastToolbarView(this)
                    toolbarController!!.show()
                }
                if (clipboardManager == null) {
                    clipboardManager = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    if (clipboardManager != null) {
                        clipboardManager!!.addPrimaryClipChangedListener(clipListener)
                    }
                }
            }
            if (intent.getBooleanExtra("stop_fast_tools", false)) {
                if (clipboardManager != null) {
                    clipboardManager!!.removePrimaryClipChangedListener(clipListener)
                }
                if (toolbarController != null) {
                    toolbarController!!.hide()
                }
                toolbarController = null
                clipboardManager = null
                // Removes the notification shown in onCreate before the service stops itself.
                stopForeground(true)
                stopSelf()
            }
            return Service.START_STICKY
        }
        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // A non-null toolbar here means the service ended without a stop command, so a restart
        // with start_fast_tools true is requested. The toolbar and listener are removed first, so
        // the restarted service shows the only toolbar.
        if (toolbarController == null) {
            stopForeground(true)
        } else {
            clipboardManager?.removePrimaryClipChangedListener(clipListener)
            toolbarController!!.hide()
            AppUtils.sendBroadcastToReceivers(this, Intent("RestartFastToolbarService").putExtra("start_fast_tools", toolbarController != null))
        }
    }

    // Shows the clipboard icon when the copied text holds at least two coordinate values
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener {
        try {
            // Only the first clip item is read; a clip with no text gives null and is ignored.
            val item = clipboardManager?.primaryClip?.getItemAt(0)
            val text = item?.getText()
            if (text != null) {
                val values = text.toString()
                // Example: "Lat: 40.7128, Lng: -74.0060" has every letter, colon and space turned
                // into a comma, so the split holds 40.7128 and -74.0060 among empty entries. Only
                // entries with a dot that match the pattern pass, giving two values. Trailing dots
                // are trimmed first, so "12." becomes "12" and is dropped.
                val trimValuesArray = Regex("[^-.,0-9]").replace(values, ",").trim().split(",").map { it.trim('.') }
                val filteredValuesArray = trimValuesArray.filter {
                    it.trim().isNotEmpty() && it.contains(".") && Regex("^-?[0-9]{1,5}(?:\\.[0-9]{1,30})?$").matches(it.trim())
                }
                if (filteredValuesArray.size > 1) {
                    // showClipOverlay does nothing while the icon is showing, so the icon is
                    // hidden first to show the new coordinates.
                    if (clipOverlay != null && clipOverlay!!.isShowing()) {
                        hideClipOverlay(this)
                    }
                    showClipOverlay(this, filteredValuesArray[0].toDouble(), filteredValuesArray[1].toDouble())
                }
            }
        } catch (e: Throwable) {
            // Errors are logged rather than rethrown, so a bad clip cannot end the service.
            Crashlytics.logException(e)
        }
    }

    companion object {

        /**
         * The helpers take the service so they can reach its private clipOverlay; the view is
         * created once and then reused.
         */
        private fun showClipOverlay(service: FastToolsService, lat: Double, lng: Double) {
            if (service.clipOverlay == null) {
                service.clipOverlay = ClipboardIconView(service)
            }
            if (!service.clipOverlay!!.isShowing()) {
                service.clipOverlay!!.showAt(lat, lng)
            }
        }

        private fun hideClipOverlay(service: FastToolsService) {
            if (service.clipOverlay == null) return
            if (service.clipOverlay!!.isShowing()) {
                service.clipOverlay!!.hide()
            }
        }
    }
}
