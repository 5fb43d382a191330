/*
 * Shows the stored favorites in a list and hands the tapped one back to the caller as the "result"
 * extra with RESULT_OK. When the "pref_is_save_db_on_storage" preference is set, the list is built
 * only after storage read and write permissions are granted, and a refusal closes the screen with
 * no result. Otherwise the list is built at once.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.db.favorite.FavoriteRepository
import com.velvolia.pro.fakelocation.views.adapter.FavoritesAdapter
import com.runtime.permissions.PermissionRequester
import com.pixplicity.easyprefs.library.Prefs
import android.widget.ListView
import rx.functions.Action1

class FavoritesActivity : BaseDrawerActivity() {

    private val favoritesListView: ListView get() = findViewById(R.id.favoritesListView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showInterstitialAd(true)

        if (Prefs.getBoolean("pref_is_save_db_on_storage", false)) {
            val activity = this
            PermissionRequester(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe(Action1<Boolean> {
                        if (it) {
                            setUpListFor(activity)
                        } else {
                            finish()
                        }
                    })
        } else {
            setUpList()
        }
    }

    private fun setUpList() {
        // The favorites are read once, and the click handler indexes this same list, so an adapter
        // position maps straight onto it.
        val favorites = FavoriteRepository().getAllFavorites()

        favoritesListView.adapter = FavoritesAdapter(this, favorites)
        favoritesListView.setOnItemClickListener { _, _, position, _ ->
            intent.putExtra("result", favorites[position])
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    companion object {

        /**
         * Forwards to the private instance method, which the companion can reach because it is
         * nested in the class.
         */
        private fun setUpListFor(activity: FavoritesActivity) {
            activity.setUpList()
        }
    }

    override val layoutId: Int get() = R.layout.activity_favorites

    override fun initViews() {
        // Header views may be missing from a layout, so each one is touched through a safe call.
        backButton?.visibility = View.VISIBLE

        titleTextView?.setText(R.string.favorites)

        val settingsImageView: ImageButton? = findViewById(R.id.settingsImageView)
        settingsImageView?.visibility = View.INVISIBLE
    }
}
