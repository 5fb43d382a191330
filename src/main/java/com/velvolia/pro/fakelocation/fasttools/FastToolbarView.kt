/*
 * Draws a floating toolbar over other apps through the WindowManager, with a collapsible row of
 * icon buttons. Each button either opens an activity or sends a command intent to a foreground
 * service. The constructor inflates the layout, builds the window layout parameters and wires
 * every click listener. show() and hide() then attach and detach this same view using those
 * parameters. The arrow button only toggles the row's visibility, while the close button removes
 * the window before asking FastToolsService to stop.
 */
package com.velvolia.pro.fakelocation.fasttools

import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.velvolia.pro.fakelocation.AppService
import com.velvolia.pro.fakelocation.FastToolsService
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DisplayUtils
import com.velvolia.pro.fakelocation.views.activity.FastFavoritesActivity
import com.velvolia.pro.fakelocation.views.activity.GpsActivity
import com.velvolia.pro.fakelocation.views.activity.SearchByCoordinatesActivity
import com.velvolia.pro.fakelocation.views.activity.SettingsActivity
import com.velvolia.pro.fakelocation.views.activity.TemporaryActivityForProcessCommunication

class FastToolbarView(context: Context) : FrameLayout(context) {
    /**
     * Nullable because the cast accepts a null system service; show() and hide() return early when
     * it is null.
     */
    private val windowManager: WindowManager?

    private val width = FrameLayout.LayoutParams.WRAP_CONTENT
    private val height = FrameLayout.LayoutParams.WRAP_CONTENT

    /**
     * One params object, filled in once by init and passed to every addView call in show().
     */
    private val layoutParams = WindowManager.LayoutParams()

    init {
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?

        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.fast_toolbar_menu_layout, this)

        // Lives in the companion object, so every toolbar instance writes and reads the same
        // status bar height; it is used below to start the window under the status bar.
        topOffset = DisplayUtils.getStatusBarHeight(context)
        // Up to API 25 (N_MR1) the older priority-phone type is used; from API 26 on,
        // TYPE_APPLICATION_OVERLAY is the type Android requires for windows drawn over other apps.
        val paramType = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) WindowManager.LayoutParams
                .TYPE_PRIORITY_PHONE else
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY

        layoutParams.format = PixelFormat.TRANSLUCENT
        layoutParams.flags = AppUtils.windowFlags
        // START|TOP gravity makes x and y offsets from the top-left corner, so x = 0 pins the
        // toolbar to the left edge and y puts it 130 pixels below the status bar height, e.g. 63 +
        // 130 = 193.
        layoutParams.gravity = Gravity.START or Gravity.TOP
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.x = 0
        layoutParams.y = topOffset + 130
        layoutParams.type = paramType

        // Row holding the tool icons; its visibility is the only state the arrow button changes.
        val menuContainerLinearLayout = findViewById<LinearLayout>(R.id.toolItemsBarLayout)
        val arrowImageView = findViewById<ImageView>(R.id.slideArrowImageView).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Visible row becomes GONE, so it takes no layout space, and the arrow turns
                    // back to 0°; otherwise the row is shown and the arrow is turned 180° to point
                    // the other way.
                    if (menuContainerLinearLayout.visibility == View.VISIBLE) {
                        menuContainerLinearLayout.visibility = View.GONE
                        this@apply.rotation = 0.0f
                    } else {
                        menuContainerLinearLayout.visibility = View.VISIBLE
                        this@apply.rotation = 180.0f
                    }
                }
            })
        }

        val homeImageView = findViewById<ImageView>(R.id.homeImageView)
        val teleportImageView = findViewById<ImageView>(R.id.teleportImageView)
        val favoritesImageView = findViewById<ImageView>(R.id.favoritesImageView)
        val fixLocationImageView = findViewById<ImageView>(R.id.fixLocationImageView)
        val shareLocationImageView = findViewById<ImageView>(R.id.shareLocationImageView)
        val settingsImageView = findViewById<ImageView>(R.id.settingsImageView)
        val closeImageView = findViewById<ImageView>(R.id.closeImageView)
        val joystickImageView = findViewById<ImageView>(R.id.joystickImageView)

        closeImageView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // The overlay is removed first so it disappears at once, then the service gets the
                // "stop_fast_tools" extra; ContextCompat uses startForegroundService on API 26+
                // and plain startService below.
                hide()

                val intent = Intent(context, FastToolsService::class.java)
                intent.putExtra("stop_fast_tools", true)
                ContextCompat.startForegroundService(context, intent)
            }
        })

        homeImageView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(context, GpsActivity::class.java)

                // NEW_TASK is required because the context is not guaranteed to be an activity;
                // CLEAR_TOP reuses an existing GpsActivity in the task and finishes the activities
                // above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                context.startActivity(intent)
            }
        })

        fixLocationImageView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // Autofix goes through the helper activity, and the extra key comes from that
                // activity's own getter so sender and receiver share one name.
                val intent = Intent(context, TemporaryActivityForProcessCommunication::class.java)
                intent.putExtra(TemporaryActivityForProcessCommunication.getExtraRunAutofix(), true)
                // NEW_TASK with CLEAR_TASK wipes any existing task for the helper before starting
                // it; NO_ANIMATION and EXCLUDE_FROM_RECENTS keep the launch from showing a
                // transition or a recents entry.
                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

                context.startActivity(intent)
            }
        })

        teleportImageView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // Opens coordinate search with the same fresh-task, no-animation,
                // hidden-from-recents flags as the helper activity.
                val intent = Intent(context, SearchByCoordinatesActivity::class.java)

                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

                context.startActivity(intent)
            }
        })

        settingsImageView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(context, SettingsActivity::class.java)

                // Same NEW_TASK plus CLEAR_TOP pair as the home button.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                context.startActivity(intent)
            }
        })

        favoritesImageView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // Favorites also start in a cleared task that stays out of recents.
                val intent = Intent(context, FastFavoritesActivity::class.java)

                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

                context.startActivity(intent)
            }
        })

        joystickImageView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // Sends a single boolean extra; whether this starts or stops the joystick is
                // decided by AppService.
                val intent = Intent(context, AppService::class.java)
                intent.putExtra("start_or_stop_joystick", true)
                ContextCompat.startForegroundService(context, intent)
            }
        })

        shareLocationImageView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // Same helper activity and flags as autofix, but with the share extra set instead.
                val intent = Intent(context, TemporaryActivityForProcessCommunication::class.java)
                intent.putExtra(TemporaryActivityForProcessCommunication.getExtraShare(), true)
                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

                context.startActivity(intent)
            }
        })

    }

    /**
     * WindowManager throws when the view is already attached; the catch swallows that, so a
     * repeated show() leaves the existing window as it is.
     */
    fun show() {
        try {
            if (windowManager == null)
                return

            windowManager.addView(this, layoutParams)
        } catch (ex: Exception) {

        }
    }

    /**
     * removeView throws for a view that is not attached; the catch swallows that, so hide() can be
     * called when the toolbar is not showing, as the close button does.
     */
    fun hide() {
        try {
            if (windowManager == null)
                return

            windowManager.removeView(this)
        } catch (ex: Exception) {

        }
    }

    companion object {
        /**
         * Overwritten by each construction with the current status bar height.
         */
        private var topOffset: Int = 0
    }
}
