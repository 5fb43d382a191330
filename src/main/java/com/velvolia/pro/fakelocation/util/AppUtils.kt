/*
 * Stateless helpers shared across the app: geocoding between coordinates and address text, opening
 * system settings screens, checking mock-location and developer-option state, formatting
 * millisecond durations and posting the foreground notification. Several helpers read values from
 * Prefs, such as the system-app flag, the screenshot flag, and the last mocked time and position.
 * Their results therefore change whenever other code writes those keys. checkMockLocationSetting
 * shows a dialog and gives its OK button one of the two click listeners. Those listeners then call
 * back into openDevelopmentSettings and openSettings.
 */
package com.velvolia.pro.fakelocation.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.support.v4.app.NotificationCompat
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.R

import java.util.Locale
import java.util.concurrent.TimeUnit

@Suppress("MemberVisibilityCanPrivate", "unused")
object AppUtils {

    /**
     * Both wrappers return true once startActivity returns, and false if it threw, for example
     * when no activity handles the settings action.
     */
    fun openDevelopmentSettings(context: Context) = startDevelopmentSettings(context)
    fun openSettings(context: Context) = startSettings(context)

    fun getDisplayMetrics(activity: Activity): DisplayMetrics {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics
    }

    /**
     * A null activity is a no-op. With no focused view, a null window token is passed and
     * clearFocus is skipped.
     */
    fun hideKeyboard(activity: Activity?) {
        activity?.let {
            val view = activity.currentFocus
            val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
            view?.clearFocus()
        }
    }

    /**
     * Returns the first address line of the first geocoder match. It returns null when the
     * coordinate is null, nothing is found or any geocoder call throws. An empty result list
     * throws on index 0 and lands in the catch. The geocoder lookup blocks the calling thread
     * until it finishes.
     */
    fun getAddressFromLatLng(coordinate: LatLng?, context: Context): String? {
        var address: Address? = null
        try {
            if (coordinate != null) {
                val lat = coordinate.latitude
                val lng = coordinate.longitude

                val geocoder = Geocoder(context)
                val addresses = geocoder.getFromLocation(lat, lng, 1)
                if (addresses != null) {
                    address = addresses[0]
                }
                return address?.getAddressLine(0)
            } else {
                return null
            }
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Asks the geocoder for up to five matches but converts only the first into a LatLng. An empty
     * list throws on index 0, which is printed and yields null, as does any other geocoder
     * failure.
     */
    fun getLatLngFromAddress(context: Context, address: String): LatLng? {
        val geocoder = Geocoder(context)
        var coordinate: LatLng? = null
        try {
            val addresses = geocoder.getFromLocationName(address, 5)
            if (addresses != null) {
                val location = addresses[0]
                location?.latitude
                location?.longitude

                location?.let {
                    coordinate = LatLng(it.latitude, it.longitude)
                }
            }
            return coordinate
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    /**
     * From API 23 this asks AppOpsManager whether the mock-location op is allowed for this
     * process's uid and the given package. Earlier versions read the ALLOW_MOCK_LOCATION secure
     * setting, where any value other than "0", including a missing one, counts as enabled. Any
     * exception counts as disabled.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    private fun isMockLocationEnabled(context: Context) = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val opsManager = context
                    .getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
                    "com.velvolia.pro.fakelocation") == AppOpsManager.MODE_ALLOWED
        } else {
            Settings.Secure.getString(context.contentResolver,
                    Settings.Secure.ALLOW_MOCK_LOCATION) != "0"
        }
    } catch (e: Exception) {
        false
    }

    /**
     * Opens the developer options screen. A false result makes DevSettingsClickListener fall back
     * to a dialog that points at the general settings.
     */
    private fun startDevelopmentSettings(context: Context) = try {
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        true
    } catch (e: Exception) {
        false
    }

    private fun startSettings(context: Context) = try {
        context.startActivity(Intent(Settings.ACTION_SETTINGS))
        true
    } catch (e: Exception) {
        false
    }

    /**
     * Does nothing when Prefs marks the app as a system app or when mock location is already
     * allowed. Otherwise it shows one of two OK dialogs and wires the dialog's button to the
     * matching click listener.
     */
    fun checkMockLocationSetting(context: Context) {
        if (Prefs.getBoolean("is_system_app", false)) {
            return
        }

        // Local helper. From API 17 it reads the development-settings flag and below that the ADB
        // flag, treating a missing value as 0, which means disabled.
        fun isDeveloperSettingsEnabled(context: Context) = if (Prefs.getBoolean("is_system_app", false)) {
            true
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Settings.Secure.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
        } else {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.ADB_ENABLED, 0) != 0
        }

        if (!isMockLocationEnabled(context)) {
            val developmentSettingEnabled = isDeveloperSettingsEnabled(context)
            val dialog: Dialog?
            var okButton: Button?
            if (developmentSettingEnabled) {
                dialog = DialogFactory.showOkDialog(
                        R.string.enable_mock_location_title,
                        R.string.enable_mock_location_message,
                        context)
                okButton = dialog?.findViewById(R.id.okButton)
                // If the dialog has no okButton, no listener is attached and the method returns.
                if (okButton == null) return
                else {
                    okButton.setOnClickListener(DevSettingsClickListener(dialog, context))
                }
            } else {
                dialog = DialogFactory.showOkDialog(
                        R.string.warning,
                        R.string.developer_settings_not_enabled_title,
                        context)
                okButton = dialog?.findViewById(R.id.okButton)
                okButton?.setOnClickListener(SettingsClickListener(dialog, context))
            }
        }
    }


    /**
     * Only high-accuracy location mode counts as enabled, so battery-saving or device-only mode
     * returns false. getInt without a default throws SettingNotFoundException when the setting is
     * missing. Below API 19, location is assumed to be on.
     */
    fun isLocationEnabled(context: Context): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            val locationMode = Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)

            locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
        } else {
            true
        }
    }

    /**
     * Picks the largest nonzero unit. At least one day shows the day count alone with a singular
     * or plural label; otherwise hours, minutes and seconds are zero-padded. For 3,725,000 ms,
     * splitDuration gives [0, 1, 2, 5], so the result is "01 h 02 min 05 sec"; 45,000 ms gives "45
     * sec".
     */
    fun formatElapsedTime(duration: Long, context: Context?): String {
        var txtDuration = ""
        val diff = splitDuration(duration)
        if (diff[0] > 0)
            txtDuration = "${diff[0]} " + if (diff[0] > 1) context?.resources?.getString(R.string.days) else context?.resources?.getString(R.string.day)
        else if (diff[1] > 0)
            txtDuration = String.format(Locale.getDefault(),"%02d h %02d min %02d sec", diff[1], diff[2], diff[3])
        else if (diff[2] > 0)
            txtDuration = String.format(Locale.getDefault(),"%02d min %02d sec", diff[2], diff[3])
        else txtDuration = String.format(Locale.getDefault(),"%02d sec", diff[3])

        return txtDuration
    }

    /**
     * Shows the day count alone from one day upward, else a clock-style string. For example,
     * 3,725,000 ms becomes "01:02:05", and 86,400,000 ms becomes "1 " followed by the singular day
     * string.
     */
    fun formatDuration(duration: Long, context: Context?): String {
        var txtDuration = ""
        val diff = splitDuration(duration)
        txtDuration = if (diff[0] > 0)
            "${diff[0]} " + if (diff[0] > 1) context?.resources?.getString(R.string.days) else context?.resources?.getString(R.string.day)
        else String.format(Locale.getDefault(),"%02d:%02d:%02d", diff[1], diff[2], diff[3])

        return txtDuration
    }

    // This functions splits the milliseconds time to number of days, hours, minutes and seconds
    // The remaining milliseconds are neglected
    // Returns 4*1 matrix with the results
    private fun splitDuration(millis: Long): LongArray {
        // Seconds and minutes each subtract the whole larger unit already counted, so both stay
        // within 0 to 59. Hours and days are totals, so 90,061,000 ms gives days 1, hours 25,
        // minutes 1, seconds 1. Every caller shows only days once days is above zero, so an hour
        // value above 23 is never printed.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis))
        val hours = TimeUnit.MILLISECONDS.toHours(millis)
        val days = TimeUnit.MILLISECONDS.toDays(millis)
        return longArrayOf(days, hours, minutes, seconds)
    }

    /**
     * Shares a store link, built from two concatenated string resources, through the system
     * chooser. Any exception, such as a missing resource, is swallowed.
     */
    fun shareApp(context: Context) {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + context.resources.getString(R.string.appRealPackageName) + context.resources.getString(R.string.appRealPackageName2))
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.resources.getString(R.string.app_name))

            context.startActivity(Intent.createChooser(sharingIntent, (context.resources.getString(R.string.share))))
        } catch (ignored: Exception) {
        }

    }

    /**
     * Same unit choice as formatElapsedTime but without zero padding: 3,725,000 ms gives "1h 2m
     * 5s" and 125,000 ms gives "2m 5s".
     */
    fun formatDurationShort(milliseconds: Long, context: Context): String {
        var txtDuration = ""
        val diff = splitDuration(milliseconds)
        txtDuration = if (diff[0] > 0)
            "${diff[0]} " + if (diff[0] > 1) context.resources?.getString(R.string.days) else context.resources?.getString(R.string.day)
        else if (diff[1] > 0)
            String.format(Locale.getDefault(), "%dh %dm %ds", diff[1], diff[2], diff[3])
        else if (diff[2] > 0)
            String.format(Locale.getDefault(), "%dm %ds", diff[2], diff[3])
        else String.format(Locale.getDefault(), "%ds", diff[3])

        return txtDuration
    }

    /**
     * Puts the service in the foreground with an ongoing, minimum-priority notification under a
     * fixed id. On API 26 and above, the channel is created before the builder refers to it by id.
     * Creating a channel that already exists does not add a second one.
     */
    fun showForegroundNotification(service: Service) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("FakeLocation",
                    "My Background FakeLocation Service",
                    NotificationManager.IMPORTANCE_NONE)
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE)
            val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
            NotificationCompat.Builder(service, "FakeLocation")
        } else {
            NotificationCompat.Builder(service)
        }
        service.startForeground(19434, builder.setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .build())

    }

    // Overlay window flags, with FLAG_SECURE added when screenshots are to be blocked
    val windowFlags: Int
        get() = if (Prefs.getBoolean("is_secure_from_screenshots", false))
            /**
             * The preference is read on every access, so a change applies the next time the flags
             * are fetched. Both branches share the not-focusable, not-touch-modal and
             * watch-outside-touch flags.
             */
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.or(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL).or(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH).or(WindowManager.LayoutParams.FLAG_SECURE)
        else
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.or(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL).or(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

    /**
     * Sends each matching receiver its own explicit copy of the intent, naming its package and
     * class, so the caller's intent keeps no component. With no matching receivers, nothing is
     * sent.
     */
    fun sendBroadcastToReceivers(context: Context, intent: Intent) {
        val packageManager = context.packageManager
        val broadcastReceiversList = packageManager.queryBroadcastReceivers(intent, 0)
        for (info in broadcastReceiversList) {
            val receiverIntent = Intent(intent)
            receiverIntent.component = ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name)
            context.sendBroadcast(receiverIntent)
        }
    }

    /**
     * Compares the installed Play services versionCode with a fixed minimum. When services are
     * unavailable or the lookup throws, the version is 0 and the check returns false.
     */
    fun isGooglePlayServicesUpToDate(context: Context): Boolean = getPlayServicesVersion(context) >= 12688000

    private fun getPlayServicesVersion(context: Context): Int {
        var pkgName: String? = null
        var versionCode = 0

        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                pkgName = "com.google.android.gms"

                val playServiceInfo = context.packageManager.getPackageInfo(pkgName, 0)
                versionCode = playServiceInfo.versionCode
            }
        } catch (ignored: Exception) {
        }

        return versionCode
    }

    /**
     * A null context returns without opening anything. If no activity handles the view intent, a
     * long toast explains this and the stack trace is printed.
     */
    fun openUrl(url: String, context: Context?) {
        try {
            val uri = Uri.parse(url)
            val browserIntent = Intent(Intent.ACTION_VIEW, uri)
            context?.startActivity(browserIntent) ?: return
        } catch (ex: android.content.ActivityNotFoundException) {
            val text = "No application can handle this request. Please install a web browser or check your URL."
            val duration = Toast.LENGTH_LONG

            val toast = Toast.makeText(context, text, duration)
            toast.show()
            ex.printStackTrace()
        }

    }

    /**
     * Opens the system app-details screen for the Play services package. Any failure shows a long
     * toast with the cant_open_play_services text.
     */
    fun openPlayServicesSettings(context: Context?) {
        try {
            val intent = Intent()
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS

            intent.data = Uri.fromParts("package", "com.google.android.gms", null)
            context?.startActivity(intent) ?: return
        } catch (ex: Exception) {
            Toast.makeText(context, context?.resources?.getString(R.string.cant_open_play_services),
                    Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Accepts an optional sign, digits, and an optional fraction with digits on both sides of the
     * dot: "-3.14" and "+7" match, but "1." and ".5" do not.
     */
    fun isNumeric(value: String): Boolean {
        return value.matches("^[-+]?\\d+(\\.\\d+)?$".toRegex())
    }

    @JvmStatic
    fun copyToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Copied Text", text)
        clipboard.primaryClip = clip
    }

    // Green once enough time has passed since the last mock for the given distance, red otherwise
    fun getMockedTimeColor(distance: Float): Int {
        // Returns 0 instead of a color when the distance is zero or no mock time has been stored
        // yet.
        if(distance == 0f || Prefs.getLong("pref_last_mocked_time", 0L) == 0L) return 0

        val millisSinceLastMock = System.currentTimeMillis() - (Prefs.getLong("pref_last_mocked_time", 0L))

        // Each distance band, in metres as produced by getDistanceFromLastLocation, has a wait in
        // whole seconds that must be exceeded. For 3,000 m with 150 s elapsed, the 5,000 m band
        // needs more than 120 s, so the result is GREEN. Elapsed milliseconds are truncated, so
        // 120,999 ms counts as 120 s and gives RED. A NaN distance fails every comparison and
        // falls through to 0.
        return if (distance <= 1000)
            if (millisSinceLastMock / 1000 > 2 * 15) Color.GREEN else Color.RED
        else if (distance <= 5000)
            if (millisSinceLastMock / 1000 > 2 * 60) Color.GREEN else Color.RED
        else if (distance <= 10000)
            if (millisSinceLastMock / 1000 > 2 * 60 * 3) Color.GREEN else Color.RED
        else if (distance <= 25000)
            if (millisSinceLastMock / 1000 > 660) Color.GREEN else Color.RED
        else if (distance <= 30000)
            if (millisSinceLastMock / 1000 > 2 * 60 * 7) Color.GREEN else Color.RED
        else if (distance <= 65000 )
            if (millisSinceLastMock / 1000 > 2 * 60 * 11) Color.GREEN else Color.RED
        else if (distance <= 81000)
            if (millisSinceLastMock / 1000 > 1500) Color.GREEN else Color.RED
        else if (distance <= 100000)
            if (millisSinceLastMock / 1000 > 2100) Color.GREEN else Color.RED
        else if (distance <= 250000)
            if (millisSinceLastMock / 1000 > 2700) Color.GREEN else Color.RED
        else if (distance <= 500000)
            if (millisSinceLastMock / 1000 > 2 * 60 * 30) Color.GREEN else Color.RED
        else if (distance <= 750000)
            if (millisSinceLastMock / 1000 > 4500) Color.GREEN else Color.RED
        else if (distance <= 1000000)
            if (millisSinceLastMock / 1000 > 2 * 60 * 45) Color.GREEN else Color.RED
        else if (distance > 1000000f)
            if (millisSinceLastMock / 1000 > 2 * 60 * 60) Color.GREEN else Color.RED
        else 0
    }

    /**
     * Returns the distance in metres from the last stored position to the destination, using
     * Location.distanceBetween. It returns 0 when the destination is null or any of the four
     * coordinates is exactly 0.0, which the code treats as unset, so a point on the equator or
     * prime meridian also yields 0.
     */
    fun getDistanceFromLastLocation(destinationLocation: LatLng?): Float {
        val startLat = Prefs.getDouble("pref_last_latitude", 0.0)
        val startLon = Prefs.getDouble("pref_last_longitude", 0.0)
        val endLat = destinationLocation?.latitude
        val endLon = destinationLocation?.longitude

        return if (startLat != 0.0 && startLon != 0.0 && endLat != null && endLat != 0.0 && endLon != null && endLon != 0.0) {
            val results = FloatArray(1)
            android.location.Location.distanceBetween(startLat, startLon, endLat, endLon, results)
            return results[0]
        } else 0f
    }
}
