/*
 * Keeps a single per-process listener on the accelerometer and magnetometer. It pairs the latest
 * reading of each into a rotation matrix and passes the orientation angles, converted to degrees,
 * to every registered listener. onResume registers for both sensor types and onPause unregisters
 * them. Listeners hear nothing until both types have delivered at least one reading. Listeners sit
 * in a plain list, so one added twice is called twice per reading.
 */
package com.aldedex.gps.compass

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.util.ArrayList

/**
 * One instance per process. Turns the accelerometer and magnetic field readings into azimuth
 * (-180..180), pitch and roll in degrees and hands them to every listener.
 */
class CompassSensorManager private constructor(context: Context) : SensorEventListener {

    companion object {
        private var instance: CompassSensorManager? = null

        /**
         * The activity is used only on the first call, to reach the application context; later
         * calls return the cached instance whatever is passed, and a null activity on the first
         * call throws.
         */
        fun getInstance(activity: Activity?): CompassSensorManager {
            if (instance == null) {
                instance = CompassSensorManager(activity!!.applicationContext)
            }
            return instance!!
        }
    }

    interface CompassSensorListener {
        fun onSensorUpdate(azimuth: Float, pitch: Float, roll: Float)
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val listeners = ArrayList<CompassSensorListener>()
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    fun addListener(listener: CompassSensorListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: CompassSensorListener) {
        listeners.remove(listener)
    }

    fun onResume() {
        // A type the device lacks yields no sensor and is skipped; without either type, both
        // readings are never present and no listener is ever called.
        for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
            sensorManager.getDefaultSensor(type)?.let {
                sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
            }
        }
    }

    fun onPause() {
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // The values are copied out of the event, so each stored reading stays as it was until
            // the next reading of the same type replaces it.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
        }
        val rotation = FloatArray(9)
        if (gravity == null || geomagnetic == null ||
            !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)
        ) return
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        // getOrientation fills azimuth, pitch and roll in radians; each becomes degrees, so an
        // azimuth of π/2 is reported as 90.
        val degrees = orientation.map { Math.toDegrees(it.toDouble()).toFloat() }
        for (listener in listeners) {
            listener.onSensorUpdate(degrees[0], degrees[1], degrees[2])
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
