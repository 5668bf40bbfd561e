/*
 * Shows one location passed in through the intent: it turns the location into an address line,
 * prints formatted latitude and longitude, and centres a map on it with a marker. onCreate does
 * all setup once; it reads the location before filling any view and stops at once if the location
 * is absent. Every lifecycle callback forwards to mapView, which the map view needs in order to
 * run. onResume is the only callback that calls the superclass before mapView; all the others call
 * mapView first.
 */
package com.aldedex.gps

import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.aldedex.gps.utils.LocationHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.android.synthetic.main.activity_current_location.*
import java.io.IOException
import java.security.InvalidParameterException
import java.util.Calendar

class CurrentLocationActivity : AppCompatActivity() {
    /**
     * Nullable only until onCreate; after the check below, every use asserts it with !!.
     */
    private var location: Location? = null

    companion object {
        /**
         * Intent extra key under which the caller must put a Parcelable Location.
         */
        val EXTRA_LOCATION = "location"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_current_location)
        // The background is chosen from the hour at creation only and does not change while the
        // screen stays open.
        updateBackground()
        location = intent.getParcelableExtra(EXTRA_LOCATION)
        if (location == null) {
            // Without the extra the activity ends in onCreate with this exception instead of
            // showing an empty map.
            throw InvalidParameterException("Missing EXTRA_LOCATION in intent")
        }
        // The map view gets the saved state before getMapAsync and before the forwarded lifecycle
        // calls below.
        mapView.onCreate(savedInstanceState)
        val geocoder = Geocoder(this)
        try {
            // Asks for at most one address; an empty result clears the text, and an IOException
            // leaves the text as it was and shows the alert instead.
            val addresses = geocoder.getFromLocation(location!!.latitude, location!!.longitude, 1)
            if (addresses.isNotEmpty()) {
                tvAddress.text = LocationHelper.addressToString(addresses[0])
            } else {
                tvAddress.text = ""
            }
        } catch (e: IOException) {
            MainActivity.showAlertDialog(
                this,
                "Internet is not connected",
                "Please connect internet and open app again to working correctly!"
            )
        }
        tvLat.text = LocationHelper.convertLatitude(location!!.latitude)
        tvLong.text = LocationHelper.convertLongitude(location!!.longitude)
        // The callback runs once the map is ready, so the camera move and the marker happen after
        // onCreate returns; 13f is a fixed zoom level.
        mapView.getMapAsync {
            val latLng = LatLng(location!!.latitude, location!!.longitude)
            it.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f))
            it.addMarker(MarkerOptions().position(latLng))
        }
        btnBack.setOnClickListener { onBackPressed() }
    }

    private fun updateBackground() {
        // Hours 18 through 2 are outside both ranges, so they get the night image.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // For example, hour 11 falls in 3..11 and gets the morning image, and hour 12 gets the
        // afternoon one.
        val backgroundRes = when (hour) {
            in 3..11 -> R.drawable.bg_location_morning
            in 12..17 -> R.drawable.bg_location_afternoon
            else -> R.drawable.bg_location_night
        }
        ctCurrentLocation.setBackgroundResource(backgroundRes)
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        mapView.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        mapView.onLowMemory()
        super.onLowMemory()
    }

    override fun onStart() {
        mapView.onStart()
        super.onStart()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }
}
