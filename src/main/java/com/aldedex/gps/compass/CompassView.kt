/*
 * An image view that turns itself on each compass reading so that it points along the bearing from
 * one stored location to another. initializeCompass must run first: it sets both locations and the
 * image, and subscribes the view to the sensor manager, so a reading before it would find no user
 * location. Each reading sets the view's rotation to the bearing minus the azimuth. Rotate
 * listeners are called only when that angle changes, in the order they were added, and each
 * listener is kept once.
 */
package com.aldedex.gps.compass

import android.content.Context
import android.location.Location
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import java.util.LinkedHashSet

/**
 * The dial: turned on each sensor reading so that it points from the user's location towards the
 * object's location.
 */
class CompassView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs),
    CompassSensorManager.CompassSensorListener {

    interface RotateListener {
        fun onStartRotate(yaw: Float)
    }

    private var from: Location? = null
    private var to: Location? = null
    private val rotateListeners = LinkedHashSet<RotateListener>()

    fun initializeCompass(
        sensorManager: CompassSensorManager,
        userLocation: Location,
        objectLocation: Location,
        drawableRes: Int
    ) {
        from = userLocation
        to = objectLocation
        setImageResource(drawableRes)
        sensorManager.addListener(this)
    }

    fun setUserLocation(location: Location) {
        from = location
    }

    fun setObjectLocation(location: Location) {
        to = location
    }

    fun addListener(listener: RotateListener) {
        rotateListeners.add(listener)
    }

    override fun onSensorUpdate(azimuth: Float, pitch: Float, roll: Float) {
        // Example: a bearing of 45° with an azimuth of 90° turns the view to -45°.
        val angle = from!!.bearingTo(to) - azimuth
        if (angle != rotation) {
            rotation = angle
            for (listener in rotateListeners) {
                // Listeners receive the sensor azimuth, not the new rotation angle.
                listener.onStartRotate(azimuth)
            }
        }
    }
}
