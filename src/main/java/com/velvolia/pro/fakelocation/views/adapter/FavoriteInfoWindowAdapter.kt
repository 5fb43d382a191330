/*
 * Supplies a map marker's info window content as a single favorite icon. The icon shows as
 * selected when a favorite with the marker's title exists. Each call also installs a map click
 * listener that toggles that favorite: it adds one with the marker's position and the current
 * date, or deletes the first match by name. It then hides and reshows the window so the icon is
 * rebuilt. One inflated ImageView serves every marker and reaches the listener through the
 * marker's tag.
 */
package com.velvolia.pro.fakelocation.views.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.db.favorite.FavoriteRepository
import com.velvolia.pro.fakelocation.db.favorite.model.FavoriteModel
import java.util.Date

class FavoriteInfoWindowAdapter(context: Context, private val map: GoogleMap?) : GoogleMap.InfoWindowAdapter {

    @SuppressLint("InflateParams")
    private val infoImageView: ImageView? = LayoutInflater.from(context)
            .inflate(R.layout.custom_info_contents, null, false) as ImageView?
    // A repository per use, so that a change of the storage setting is followed.
    private val favoriteDao: FavoriteRepository
        get() = FavoriteRepository()

    override fun getInfoContents(marker: Marker?): View? {
        // The tag lets the click listener find the icon view for the clicked marker.
        marker?.tag = infoImageView
        val favoriteModels = favoriteDao.findByName(marker?.title)
        if(favoriteModels.isNotEmpty()) {
            infoImageView?.setImageResource(R.drawable.ic_favorite_selected)
        } else {
            infoImageView?.setImageResource(R.drawable.ic_favorite)
        }
        // Installed again on every content request; each new listener replaces the one before it
        // on the map.
        map?.setOnInfoWindowClickListener { clickedMarker ->
            val iconView = clickedMarker.tag as ImageView?
            val queryResults = favoriteDao.findByName(clickedMarker.title)
            if (queryResults.isEmpty()) {
                iconView?.setImageResource(R.drawable.ic_favorite_selected)
                val favoriteModel = FavoriteModel(clickedMarker.title, clickedMarker.position.latitude,
                        clickedMarker.position.longitude, Date().toString())
                favoriteDao.addFavorite(favoriteModel)

            } else {
                iconView?.setImageResource(R.drawable.ic_favorite)
                favoriteDao.deleteById(queryResults[0].id)
            }
            // Hiding and reshowing makes the map call getInfoContents again, which recomputes the
            // icon from the database.
            clickedMarker.hideInfoWindow()
            clickedMarker.showInfoWindow()
        }
        return infoImageView
    }

    /**
     * Returning null keeps the default window frame, and the inside comes from getInfoContents.
     */
    override fun getInfoWindow(marker: Marker): View? {
        return null
    }
}
