/*
 * Lists the stored favorite locations and, when one is tapped, saves its coordinates as the last
 * location, updates the real altitude for them, may start the mock location providers, and then
 * closes. Before loading, the window may be flagged secure. When the database is kept on storage,
 * both storage permissions must be granted first, or the activity closes. An empty list shows a
 * toast and closes at once. Closing goes through finishSafely, which logs any exception from
 * finish, and the overridden finish also removes the task on Lollipop and later.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.model.LatLng
import com.pixplicity.easyprefs.library.Prefs
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.db.favorite.FavoriteRepository
import com.velvolia.pro.fakelocation.mock.MockingLauncher
import com.velvolia.pro.fakelocation.util.MapLocationHelper
import com.velvolia.pro.fakelocation.views.adapter.FavoritesAdapter

class FastFavoritesActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        if(Prefs.getBoolean("is_secure_from_screenshots", false)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        setContentView(R.layout.activity_fast_favorites)
        // In this mode the list loads only after both permissions are granted; a denial closes the
        // screen without loading.
        if (Prefs.getBoolean("pref_is_save_db_on_storage", false)) {
            com.runtime.permissions.PermissionRequester(this)
                    .request("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
                    .subscribe { granted -> if (granted) loadFavoritesList() else finish() }
        } else {
            loadFavoritesList()
        }
    }

    private fun loadFavoritesList() {
        val favoriteDao = FavoriteRepository()
        val favorites = favoriteDao.getAllFavorites()
        // With nothing to pick, the user is told so and the screen closes instead of showing an
        // empty list.
        if (favorites.isEmpty()) {
            Toast.makeText(this, resources.getString(R.string.no_favorites), Toast.LENGTH_LONG).show()
            finishSafely()
            return
        }
        val listView = findViewById<ListView>(R.id.favoritesListView)
        listView.adapter = FavoritesAdapter(this, favorites)
        // The adapter holds this same list object, so a row removed there also leaves this list,
        // and favorites[position] stays aligned with the tapped row.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val favoriteModel = favorites[position]
            try {
                // A null coordinate throws here. The catch below logs it and the activity still
                // closes.
                Prefs.putDouble("pref_last_latitude", favoriteModel.latitude!!)
                Prefs.putDouble("pref_last_longitude", favoriteModel.longitude!!)
                MapLocationHelper.updateRealAltitude(LatLng(favoriteModel.latitude!!, favoriteModel.longitude!!))
                applyMockingSettings(this@FastFavoritesActivity)
            } catch (e: Exception) {
                // The activity is closed even if applying the location failed; the failure is logged
                Crashlytics.logException(e)
            }
            // Runs whether the try block succeeded or its exception was logged.
            finishActivity(this@FastFavoritesActivity)
        }
    }

    override fun onBackPressed() {
        finishSafely()
    }

    private fun finishSafely() {
        try {
            finish()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * finishAndRemoveTask also drops the task from the recent apps list; older releases fall back
     * to a plain finish. Back presses and every other close pass through here.
     */
    override fun finish() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask()
        } else {
            super.finish()
        }
    }

    companion object {

        private fun finishActivity(activity: FastFavoritesActivity) {
            activity.finishSafely()
        }

        /**
         * Providers start only when both the indirect mocking and system app settings are off;
         * otherwise nothing happens here.
         */
        private fun applyMockingSettings(activity: FastFavoritesActivity) {
            if (!Prefs.getBoolean("pref_is_indirect_mocking", false)) {
                if (!Prefs.getBoolean("is_system_app", false)) {
                    MockingLauncher.startLocationProviders(null, activity)
                }
            }
        }
    }
}
