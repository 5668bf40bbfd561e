/*
 * Shares one device location feed across screens. A lazily created singleton asks LocationManager
 * for updates from a single provider, preferring network over GPS, and passes each fix to the
 * registered CurrentLocationListener objects. The provider is chosen once, when getInstance first
 * runs, and onResume reuses those flags to register again after onPause removed the updates. New
 * listeners get the provider's last known location at once instead of waiting for the next update.
 */
package com.aldedex.gps

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import java.util.ArrayList

class LocationUpdater {

    companion object {
        /**
         * At least one second between updates; with a distance threshold of 0, any movement
         * qualifies.
         */
        private var MIN_TIME_BW_UPDATES: Long = 1000
        private const val MIN_DISTANCE_CHANGE_FOR_UPDATES: Float = 0f

        private var instance: LocationUpdater? = null

        /**
         * Only the first caller's context is used to get the LocationManager; later calls ignore
         * their context and return the same instance.
         */
        fun getInstance(context: Context): LocationUpdater {
            if (instance == null) {
                instance = LocationUpdater()
                instance!!.getLocation(context)
            }
            return instance!!
        }
    }

    /**
     * Callback contract: onLocationDetected for each fix, and onFailure when no provider is usable
     * or setup threw.
     */
    interface CurrentLocationListener {
        fun onLocationDetected(location: Location)
        fun onFailure()
    }

    // flag for GPS status
    private var isGPSEnabled = false

    // flag for network status
    private var isNetworkEnabled = false

    private lateinit var locationManager: LocationManager

    /**
     * The same object is used for every registration and for removeUpdates in onPause, so removal
     * matches what was registered.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            // A null fix is passed on as a failure to all listeners.
            if (location != null) {
                for (listener in listeners) {
                    listener.onLocationDetected(location)
                }
            } else {
                for (listener in listeners) {
                    listener.onFailure()
                }
            }
        }

        // Provider status and enable or disable events are ignored, so isGPSEnabled and
        // isNetworkEnabled are not updated here.
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String?) {

        }

        override fun onProviderDisabled(provider: String?) {

        }
    }

    /**
     * Listeners are notified in the order they were added; a listener added twice is notified
     * twice.
     */
    private val listeners = ArrayList<CurrentLocationListener>()

    fun addListener(listener: CurrentLocationListener) {
        listeners.add(listener)
        // Uses the same provider priority as getLocation; when neither provider was enabled, every
        // listener, including earlier ones, gets onFailure.
        if (isNetworkEnabled) {
            val loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (loc != null) {
                // Notifies every registered listener, not only the new one, so earlier listeners
                // receive the cached fix again; a null cached fix sends nothing.
                for (listener1 in listeners) {
                    listener1.onLocationDetected(loc)
                }
            }
        } else if (isGPSEnabled) {
            val loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (loc != null) {
                for (listener1 in listeners) {
                    listener1.onLocationDetected(loc)
                }
            }
        } else {
            for (listener1 in listeners) {
                listener1.onFailure()
            }
        }
    }

    fun removeListener(listener: CurrentLocationListener) {
        // ArrayList.remove drops only the first match, so a listener added twice is still
        // registered once.
        listeners.remove(listener)
    }

    /**
     * Sets locationManager and both flags, then registers locationListener with the network
     * provider if it is on, otherwise with GPS; with neither enabled it only reports failure.
     */
    private fun getLocation(mContext: Context) {
        try {
            locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            if (isNetworkEnabled) {
                // First get location from Network Provider
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    locationListener
                )
                val loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (loc != null) {
                    for (listener in listeners) {
                        listener.onLocationDetected(loc)
                    }
                }
            } else if (isGPSEnabled) {
                // if GPS Enabled get lat/long using GPS Services
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES,
                    locationListener
                )
                val loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (loc != null) {
                    for (listener in listeners) {
                        listener.onLocationDetected(loc)
                    }
                }
            } else {
                for (listener in listeners) {
                    listener.onFailure()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            for (listener in listeners) {
                listener.onFailure()
            }
        }
    }

    /**
     * Registers again with the provider chosen at creation; the flags are not re-read, so a
     * provider switched on later is not used. locationManager must already be set by getInstance.
     */
    fun onResume() {
        if (isNetworkEnabled) {
            // First get location from Network Provider
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                MIN_TIME_BW_UPDATES,
                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                locationListener
            )
        } else if (isGPSEnabled) {
            // if GPS Enabled get lat/long using GPS Services
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_TIME_BW_UPDATES,
                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                locationListener
            )
        } else {
            for (listener in listeners) {
                listener.onFailure()
            }
        }
    }

    fun onPause() {
        // Stops all updates to locationListener; listeners stay registered but receive nothing
        // until onResume.
        locationManager.removeUpdates(locationListener)
    }
}
