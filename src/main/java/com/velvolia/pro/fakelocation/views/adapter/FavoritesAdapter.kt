/*
 * Backs a list of favorite locations. Each row shows the address and "latitude, longitude" with
 * edit, copy and delete buttons. Edit opens a dialog prefilled with the address and saves
 * non-empty input through the repository. Delete asks for confirmation, then removes the entry
 * from the database and from the adapter's list. Both refresh the rows with notifyDataSetChanged.
 * The list passed in is kept as the same object, so removals are visible to the caller.
 */
package com.velvolia.pro.fakelocation.views.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.db.favorite.FavoriteRepository
import com.velvolia.pro.fakelocation.db.favorite.model.FavoriteModel
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DialogFactory

class FavoritesAdapter(private val favoritesActivity: Activity, favorites: List<FavoriteModel>?) : BaseAdapter() {

    /**
     * The cast neither copies nor converts: the caller's list is kept as is, and a list that is
     * not an ArrayList fails here.
     */
    private val favorites: ArrayList<FavoriteModel>? = favorites as ArrayList<FavoriteModel>?
    private val inflater: LayoutInflater = LayoutInflater.from(favoritesActivity)

    override fun getCount(): Int {
        return favorites?.size!!
    }

    override fun getItem(position: Int): Any {
        return favorites?.get(position)!!
    }

    /**
     * The position serves as the id, so ids shift after a delete.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses a recycled row when one is given; otherwise it inflates a new one without
        // attaching it, since the list view attaches rows itself.
        val view = convertView ?: inflater.inflate(R.layout.item_favorite, parent, false)
        val addressTextView = view?.findViewById<TextView>(R.id.addressTextView)
        val latLongTextView = view?.findViewById<TextView>(R.id.latLongTextView)
        val editImageView = view?.findViewById<ImageView>(R.id.editImageView)
        val copyImageView = view?.findViewById<ImageView>(R.id.copyImageView)
        val deleteImageView = view?.findViewById<ImageView>(R.id.deleteImageView)
        val favorite = favorites?.get(position)
        addressTextView?.text = favorite?.address
        // For example, latitude 48.85 and longitude 2.35 give "48.85, 2.35"; a null value appears
        // as "null".
        latLongTextView?.text = StringBuilder().append(favorite?.latitude).append(", ")
                .append(favorite?.longitude).toString()
        // Fresh listeners are bound on each call, so a recycled row acts on the favorite now at
        // its position, not on the one it showed before.
        editImageView?.setOnClickListener(EditClickListener(favorite))
        deleteImageView?.setOnClickListener(DeleteClickListener(favorite))
        copyImageView?.setOnClickListener {
            val coordinates = StringBuilder().append(favorite?.latitude).append(", ")
                    .append(favorite?.longitude).toString()
            AppUtils.copyToClipboard(favoritesActivity, coordinates)
            Toast.makeText(favoritesActivity, favoritesActivity.resources.getString(R.string.coordinates_copied), Toast.LENGTH_LONG).show()
        }

        return view!!
    }

    private inner class EditClickListener internal constructor(private val favoriteModel: FavoriteModel?) : View.OnClickListener {

        override fun onClick(v: View?) {
            // A favorite with no address opens no dialog, and the null dialog turns the steps
            // below into no-ops.
            val dialog = favoriteModel?.address?.let {
                DialogFactory.showEditDialog(R.string.edit_address,
                        it, favoritesActivity)
            }
            val inputEditText = dialog?.findViewById<EditText>(R.id.inputEdittext)
            val okButton = dialog?.findViewById<Button>(R.id.okButton)
            okButton?.setOnClickListener {
                val address = inputEditText?.text.toString()
                // Empty input saves nothing and leaves the dialog open.
                if (address.isNotEmpty()) {
                    // The model is changed in place, so the same list entry shows the new address
                    // once the rows are refreshed.
                    favoriteModel!!.address = address
                    FavoriteRepository().updateFavorite(favoriteModel)
                    dialog?.dismiss()
                    this@FavoritesAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private inner class DeleteClickListener internal constructor(private val model: FavoriteModel?) : View.OnClickListener {

        override fun onClick(v: View?) {
            // The address only decides whether the confirmation appears; the dialog's message does
            // not use it.
            val dialog = model?.address?.let {
                DialogFactory.showMessageDialog(R.string.warning, R.string.message_delete, favoritesActivity)
            }
            val okButton = dialog?.findViewById<Button>(R.id.okButton)
            okButton?.setOnClickListener {
                // The row is deleted from the database first, then from the in-memory list, where
                // this exact object was taken from the list and so matches for removal.
                FavoriteRepository().deleteById(model!!.id)
                favorites?.remove(model)
                dialog?.dismiss()
                this@FavoritesAdapter.notifyDataSetChanged()
            }
        }
    }
}
