/*
 * Shows a Google map and offers two dialogs: one for searching by address or coordinates and one
 * for choosing the map type. onCreate asks the map fragment for the map, and onMapReady then wires
 * the click, marker and info-window handlers, moves the camera to the best last-known position and
 * warns when no location provider is enabled. onResume and onPause register and remove the same
 * do-nothing location listener, so providers are driven only while the activity is in the
 * foreground. The search button opens a popup menu that leads either to an address dialog, which
 * geocodes the text, calls onMapClick and moves the camera, or to a coordinates dialog, which
 * parses the input and reports it to listener. The map-type dialog writes mapType and applies it
 * to map, and subclasses supply onMapClick behaviour and the listener.
 */
package com.velvolia.pro.fakelocation.views.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.velvolia.pro.fakelocation.R
import com.velvolia.pro.fakelocation.search_address.AddressSearchAdapter
import com.velvolia.pro.fakelocation.search_address.DelayAutoCompleteTextView
import com.velvolia.pro.fakelocation.util.AppUtils
import com.velvolia.pro.fakelocation.util.DialogFactory
import com.velvolia.pro.fakelocation.util.MapLocationHelper
import com.velvolia.pro.fakelocation.views.adapter.FavoriteInfoWindowAdapter

/**
 * The annotation silences lint's check that this activity is declared in the manifest; the class
 * is open so other activities can extend it.
 */
@SuppressLint("Registered")
open class LocationMapActivity : MainActivity(), GoogleMap.OnMapClickListener,
    GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Null until onMapReady assigns it, and the private setter keeps that the only writer; nested
     * listeners read it with safe calls because they can run before the map is ready.
     */
    var map: GoogleMap? = null
        private set
    /**
     * Last type chosen in the map-type dialog; MapTypeCheckedListener writes it and then copies it
     * onto map.
     */
    var mapType = GoogleMap.MAP_TYPE_NORMAL
    /**
     * Receives the position parsed from the coordinates dialog; when it is null, a valid entry
     * only closes the dialog.
     */
    var listener: LatLngSelectionListener? = null
    /**
     * Fetched lazily in onCreate, onResume or onMapReady, whichever runs first with the conditions
     * each of them checks.
     */
    private var locationManager: LocationManager? = null

    override val layoutId: Int
        get() = 0 // do nothing here

    private val requestCode = 1394

    /**
     * One instance is kept so that removeUpdates in onPause removes exactly the object that
     * onResume registered.
     */
    private val locationListener: LocationListener = EmptyLocationListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Here the manager is fetched only when both location permissions are granted; otherwise
        // onResume fetches it without that condition.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && locationManager == null
        ) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        }

        // If the fragment is missing or is not a SupportMapFragment, getMapAsync is never called,
        // so onMapReady never runs and map stays null.
        val fragment = supportFragmentManager.findFragmentById(R.id.map)
        if (fragment is SupportMapFragment) {
            fragment.getMapAsync(this)
        }

        // Any exception while wiring the search button is logged to Crashlytics so that the rest
        // of onCreate still runs.
        try {
            val searchToolsImageButton = findViewById<ImageButton>(R.id.searchToolsImageButton)
            searchToolsImageButton?.setOnClickListener(
                SearchMenuClickListener(
                    this,
                    searchToolsImageButton
                )
            )
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        // The map-type button is optional in the layout, so the safe call skips it when
        // findViewById returns null.
        val changeMapTypeImageButton = findViewById<View>(R.id.mapTypeImageButton)
        changeMapTypeImageButton?.setOnClickListener(
            MapTypeClickListener(
                this
            )
        )
    }

    override fun onResume() {
        super.onResume()
        if (null == locationManager) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        }
        // The && means the method returns only when both permissions are denied; with coarse
        // permission alone, it goes on to register the network provider.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            return
        }

        // A minimum time of 0 and a minimum distance of 0 ask for fixes as often as the provider
        // can deliver them, and EmptyLocationListener discards each one.
        if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0L,
                0f, locationListener
            )
        }

        // The gps provider needs fine location; with coarse only, the network provider is used.
        if (locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER) && ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0L,
                0f, locationListener
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // This guard matches the one in onResume, so updates are removed in every case where they
        // may have been registered.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            return
        }
        locationManager?.removeUpdates(locationListener)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        // When no map is delivered, an error dialog is shown and no map listeners are wired; its
        // OK button only dismisses it.
        if (null == map) {
            val dialog = DialogFactory.showOkDialog(
                R.string.error,
                R.string.error,
                this
            )
            if (dialog != null) {
                val okButton = dialog.findViewById<Button>(R.id.okButton)
                okButton?.setOnClickListener(
                    DismissDialogListener(
                        dialog
                    )
                )
            }
            return
        }
        // map cannot be null at this point, so using unsafe non-null assertion is okay
        map!!.setOnMapClickListener(this)
        map!!.setOnMarkerClickListener(this)
        map!!.setInfoWindowAdapter(FavoriteInfoWindowAdapter(this, map!!))
        if (null == locationManager) {
            locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        }
        // The camera moves only when some provider has a cached fix; otherwise the map stays at
        // its default position.
        val bestLocation: Location? =
            MapLocationHelper.getBestLastKnownLocation(locationManager, this)
        if (bestLocation != null) {
            MapLocationHelper.moveCamera(
                bestLocation.latitude,
                bestLocation.longitude,
                map,
                this
            )
        }
        // The warning appears only when GPS and network are both disabled, and its OK button
        // closes the dialog and opens the system location settings.
        val isGPSActivated = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!isGPSActivated) {
            val isNetworkActivated =
                locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (!isNetworkActivated) {
                val dialog = DialogFactory.showMessageDialog(
                    R.string.warning,
                    R.string.message_gps_not_enabled,
                    this
                )

                if (dialog != null) {
                    val okButton = dialog.findViewById<Button>(R.id.okButton)
                    okButton?.setOnClickListener(
                        OpenSettingsClickListener(
                            this,
                            dialog
                        )
                    )
                }
            }
        }
    }

    /**
     * Returning true consumes the click, so the map's default marker handling does not run and
     * this method alone decides whether the info window shows.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        val title = marker?.title?.trim()
        if (title != null && title.isNotEmpty()) {//if no name then don't open popup
            marker?.showInfoWindow()
        } else {
            marker?.hideInfoWindow()
        }
        return true
    }

    /**
     * Has no effect here, yet SearchClickListener routes geocoded addresses through it, so what an
     * address search does to the map depends on a subclass override.
     */
    override fun onMapClick(point: LatLng) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the cache on first use and serves later lookups from it, falling back to findViewById
     * on a miss.
     */
    override fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        // A stored null cannot be told apart from an absent key, so ids that findViewById cannot
        // find are looked up again on every call.
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Callback for the coordinates search; it is called with the parsed position only after every
     * input check passes.
     */
    interface LatLngSelectionListener {
        fun onLatLngSelected(latLng: LatLng?)
    }

    /**
     * Ignores every callback, so registering it keeps providers running without reacting to their
     * fixes.
     */
    private class EmptyLocationListener : LocationListener {
        override fun onLocationChanged(location: Location?) {}
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String?) {}
        override fun onProviderDisabled(provider: String?) {}
    }

    /**
     * Dismisses the warning first and then opens the system screen for turning location sources
     * on.
     */
    private class OpenSettingsClickListener(
        private val activity: LocationMapActivity,
        private val dialog: Dialog
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            activity.startActivity(intent)
        }
    }

    /**
     * Each click builds a new map-type dialog, checks the radio button for the current type and
     * listens for a change.
     */
    private class MapTypeClickListener(
        private val activity: LocationMapActivity
    ) :
        View.OnClickListener {
        override fun onClick(v: View) {
            val dialog = DialogFactory.createBaseDialog(
                R.layout.dialog_map_type_layout,
                activity
            )
            var radioGroup: RadioGroup? = null
            if (null != dialog) {
                radioGroup = dialog.findViewById(R.id.radioGroup)
            }

            var radioButtonResId: Int? = null
            // Only the four listed types get a preselected button; any other value, or a null map,
            // leaves every button unchecked.
            when (activity.map?.mapType) {
                GoogleMap.MAP_TYPE_NORMAL -> radioButtonResId = R.id.normalMapTypeRadioButton
                GoogleMap.MAP_TYPE_HYBRID -> radioButtonResId = R.id.hybridMapTypeRadioButton
                GoogleMap.MAP_TYPE_SATELLITE -> radioButtonResId = R.id.satelliteMapTypeRadioButton
                GoogleMap.MAP_TYPE_TERRAIN -> radioButtonResId = R.id.terrainMapTypeRadioButton
                else -> {
                }
            }
            if (null != dialog && radioButtonResId != null) {
                val checkedButton = dialog.findViewById<RadioButton>(radioButtonResId)
                checkedButton?.isChecked = true
            }

            // The listener is attached after the preselection, so checking the current button
            // above does not trigger it and close the dialog.
            if (null != radioGroup) {
                radioGroup.setOnCheckedChangeListener(
                    MapTypeCheckedListener(
                        this,
                        dialog
                    )
                )
            }
        }

        /**
         * Translates the checked radio button into a GoogleMap type constant, applies it and
         * closes the dialog.
         */
        class MapTypeCheckedListener(
            private val owner: MapTypeClickListener,
            private val dialog: Dialog?
        ) :
            RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // An id that matches none of the branches leaves mapType unchanged, but it is
                // still reapplied and the dialog is still dismissed.
                when (checkedId) {
                    R.id.normalMapTypeRadioButton -> owner.activity.mapType =
                        GoogleMap.MAP_TYPE_NORMAL
                    R.id.hybridMapTypeRadioButton -> owner.activity.mapType =
                        GoogleMap.MAP_TYPE_HYBRID
                    R.id.satelliteMapTypeRadioButton -> owner.activity.mapType =
                        GoogleMap.MAP_TYPE_SATELLITE
                    R.id.terrainMapTypeRadioButton -> owner.activity.mapType =
                        GoogleMap.MAP_TYPE_TERRAIN
                }
                // A null map is skipped, yet the choice stays in mapType.
                owner.activity.map?.mapType = owner.activity.mapType
                dialog?.dismiss()
            }
        }
    }

    /**
     * Closes the given dialog; onMapReady uses it for the OK button of the error dialog.
     */
    private class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    private class SearchMenuClickListener(
        private val activity: LocationMapActivity, private val anchorButton: ImageButton
    ) : View.OnClickListener {

        /**
         * A new popup anchored to the search button is inflated on each click.
         */
        override fun onClick(v: View) {
            val popupMenu = PopupMenu(activity, anchorButton)
            popupMenu.menuInflater.inflate(R.menu.search_menu, popupMenu.menu)
            popupMenu.setOnMenuItemClickListener(
                SearchMenuItemClickListener(
                    this
                )
            )
            popupMenu.show()
        }

        private class SearchMenuItemClickListener(private val owner: SearchMenuClickListener) :
            PopupMenu.OnMenuItemClickListener {
            /**
             * Only the coordinates item reaches the else branch; a null item, the address item or
             * any other id opens the address dialog, and every path returns true.
             */
            override fun onMenuItemClick(menuItem: MenuItem?): Boolean {
                if (menuItem == null || menuItem.itemId == R.id.searchByAddressMenuItem
                    || menuItem.itemId != R.id.searchByCoordinatesMenuItem
                ) {
                    showSearchDialog(owner.activity)
                } else {
                    val dialog = DialogFactory.createBaseDialog(
                        R.layout.dialog_search_layout,
                        owner.activity
                    )
                    // If the dialog cannot be created, the click is still reported as handled.
                    if (null == dialog) {
                        return true
                    }
                    // Touches outside the dialog do not close it, so it ends through OK or Cancel.
                    dialog.setCanceledOnTouchOutside(false)
                    val titleTextView = dialog.findViewById<TextView>(R.id.titleTextView)
                    val latLongLayout = dialog.findViewById<LinearLayout>(R.id.latLongLayout)
                    val latitudeEdittext = dialog.findViewById<EditText>(R.id.latitudeEdittext)
                    val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
                    val okButton = dialog.findViewById<Button>(R.id.okButton)
                    titleTextView.setText(R.string.search_by_coordinates)
                    latLongLayout.visibility = View.VISIBLE

                    okButton?.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Spaces are stripped before splitting, so "48.85, 2.35" becomes
                            // "48.85,2.35" and then splits into "48.85" and "2.35".
                            val latLongStr = latitudeEdittext.text.toString().replace(" ", "")
                            if (latLongStr.isEmpty()) {
                                Toast.makeText(
                                    owner.activity,
                                    owner.activity.resources.getString(R.string.please_input_coordinates),
                                    Toast.LENGTH_LONG
                                ).show()
                                return
                            }
                            val parts = latLongStr.split(",")
                            // "1,2,3" gives three parts and "12" gives one part, so both show the
                            // invalid-coordinates toast and leave the dialog open for correction.
                            if (parts.size != 2) {
                                Toast.makeText(
                                    owner.activity,
                                    owner.activity.resources.getString(R.string.please_input_valid_coordinates),
                                    Toast.LENGTH_LONG
                                ).show()
                                return
                            }
                            // Latitude is checked before longitude, so when both are bad only the
                            // latitude error is shown.
                            if (!AppUtils.isNumeric(parts[0])) {
                                Toast.makeText(
                                    owner.activity,
                                    owner.activity.resources.getString(R.string.invalid_latitude),
                                    Toast.LENGTH_LONG
                                ).show()
                                return
                            }
                            if (!AppUtils.isNumeric(parts[1])) {
                                Toast.makeText(
                                    owner.activity,
                                    owner.activity.resources.getString(R.string.invalid_longitude),
                                    Toast.LENGTH_LONG
                                ).show()
                                return
                            }
                            // LatLng clamps latitude to the range -90 to 90 and wraps longitude
                            // into the range -180 to 180, so "100,190" arrives as 90 and -170.
                            try {
                                val lat: Double = parts[0].toDouble()
                                val long: Double = parts[1].toDouble()
                                val latLng = LatLng(lat, long)
                                owner.activity.listener?.onLatLngSelected(latLng)
                            } catch (parseEx: Exception) {
                            }
                            // Reached after a successful parse and also after a swallowed
                            // exception, so the dialog closes in both cases once the checks above
                            // pass.
                            dialog.dismiss()
                            AppUtils.hideKeyboard(owner.activity)
                        }
                    })
                    // Cancel closes the dialog without reporting anything to listener.
                    cancelButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            dialog.dismiss()
                            AppUtils.hideKeyboard(owner.activity)
                        }
                    })
                }
                return true
            }
        }
    }

    /**
     * Closes the address dialog without searching.
     */
    private class CancelDialogListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    /**
     * Setting the text to empty triggers ClearButtonWatcher, which hides this same clear button.
     */
    private class ClearTextClickListener(
        private val searchView:
        DelayAutoCompleteTextView
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            searchView.setText("")
        }
    }

    /**
     * Geocodes the typed address when the search button is pressed, then closes the dialog
     * whatever the outcome.
     */
    private class SearchClickListener(
        private val activity: LocationMapActivity,
        private val searchView: DelayAutoCompleteTextView,
        private val dialog: Dialog
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            // Null or blank text skips geocoding and only dismisses the dialog.
            if (searchView.text != null) {
                val address = searchView.text.toString()
                if (!address.trim().isEmpty()) {
                    val latLng: LatLng? =
                        AppUtils.getLatLngFromAddress(activity, address)
                    // An address that cannot be resolved closes the dialog without moving the
                    // camera or calling onMapClick.
                    if (latLng != null) {
                        activity.onMapClick(latLng)
                        MapLocationHelper.moveCamera(
                            latLng.latitude, latLng.longitude, activity.map,
                            activity
                        )
                    }
                    dialog.dismiss()
                    return
                }
            }
            dialog.dismiss()
        }
    }

    /**
     * Keeps the clear button visible only while the search field holds text.
     */
    private class ClearButtonWatcher internal constructor(private val clearButton: ImageView) :
        TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
            //nothing
        }

        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            //nothing
        }

        /**
         * Uses the text after each edit, so typing the first character shows the button and
         * deleting the last one hides it.
         */
        override fun afterTextChanged(s: Editable) {
            if (s.isNotEmpty()) {
                clearButton.visibility = View.VISIBLE
            } else {
                clearButton.visibility = View.GONE
            }
        }
    }

    private class SearchResultClickListener internal constructor(
        private val activity: LocationMapActivity,
        private val searchView: DelayAutoCompleteTextView
    ) :
        AdapterView.OnItemClickListener {

        /**
         * Writes the chosen suggestion into the search field without geocoding it; the map moves
         * only when the search button is pressed.
         */
        override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val result: com.jmedeisis.bugstick.b =
                adapterView!!.getItemAtPosition(position) as com.jmedeisis.bugstick.b
            searchView.setText(result.a())
        }
    }

    companion object {
        /**
         * Private to the companion object, yet reachable from the nested menu listener; any
         * exception while building the dialog is logged to Crashlytics instead of ending the
         * activity.
         */
        private fun showSearchDialog(activity: LocationMapActivity) {
            try {
                val dialog = DialogFactory.createBaseDialog(R.layout.search_address_dialog, activity)
                if (null == dialog) {
                    return
                }
                dialog.setCanceledOnTouchOutside(false)
                val searchView = dialog.findViewById<DelayAutoCompleteTextView>(
                    R.id.geo_autocomplete
                )
                val titleTextView = dialog.findViewById<TextView>(R.id.titleTextView)
                val clearButton = dialog.findViewById<ImageView>(R.id.geo_autocomplete_clear)
                titleTextView.setText(R.string.search_by_address)
                searchView.threshold = 2 // search when at least 2 characters entered
                // Suggestions come from AddressSearchAdapter, and a click on one goes to
                // SearchResultClickListener.
                searchView.setAdapter(AddressSearchAdapter(activity))
                searchView.setOnItemClickListener(
                    SearchResultClickListener(
                        activity,
                        searchView
                    )
                )
                // Connects the clear button to the text on both sides: the watcher sets its
                // visibility, and its click empties the field.
                searchView.addTextChangedListener(ClearButtonWatcher(clearButton))
                clearButton.setOnClickListener(
                    ClearTextClickListener(
                        searchView
                    )
                )
                val cancelButton = dialog.findViewById<Button>(R.id.cancelButton)
                val searchButton = dialog.findViewById<Button>(R.id.searchButton)
                cancelButton.setOnClickListener(
                    CancelDialogListener(
                        dialog
                    )
                )
                // The same dialog instance goes to the search listener, so a search closes the
                // dialog that started it.
                searchButton.setOnClickListener(
                    SearchClickListener(
                        activity,
                        searchView,
                        dialog
                    )
                )
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }
}
