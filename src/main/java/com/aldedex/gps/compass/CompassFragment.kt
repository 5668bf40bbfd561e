/*
 * Runs a compass screen that joins a sensor-driven CompassView, an address and coordinate readout
 * fed by location fixes, a Google map that can turn with the heading, a flashlight toggle and rate
 * and subscription prompts. Orientation readings from CompassSensorManager reach
 * compassUpdateListener and become a direction label, while fixes from LocationUpdater reach
 * compassLocationListener, which stores currentLocation, points the compass north and
 * reverse-geocodes the address. Once getMapAsync delivers the map, mapLocationListener locks its
 * controls, centres it and subscribes mapRotateListener, so compass rotations animate the map
 * bearing. The map camera methods read currentLocation and expect a fix to have arrived first.
 * onResume and onPause add and remove every listener and forward MapView calls, and the torch
 * state is carried across a pause in flashOnWhenPaused.
 */
package com.aldedex.gps.compass

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextClock
import android.widget.TextView
import android.widget.Toast

import com.aldedex.gps.CurrentLocationActivity
import com.aldedex.gps.DialogRate
import com.aldedex.gps.LocationUpdater
import com.aldedex.gps.MainActivity
import com.aldedex.gps.R
import com.aldedex.gps.SubscriptionActivity
import com.aldedex.gps.utils.LocationHelper
import com.aldedex.gps.utils.MyPreferenceHelper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

import java.util.Calendar

class CompassFragment : Fragment(), OnMapReadyCallback {
    /**
     * Stays null until onMapReady, so every use goes through a null check or a safe call.
     */
    internal var googleMap: GoogleMap? = null
    /**
     * Set only after a torch call returns without throwing, and read by the flash button to choose
     * between turning the torch on and off.
     */
    private var flashOn: Boolean = false
    /**
     * Set in onPause and read in onResume to light the torch again after the legacy camera was
     * released.
     */
    private var flashOnWhenPaused: Boolean = false
    /**
     * Latest fix, null until the first onLocationDetected; it is passed to CurrentLocationActivity
     * and dereferenced with !! by both map camera methods.
     */
    private var currentLocation: Location? = null
    /**
     * Handles each fix for the compass screen by storing it, re-aiming the compass, refreshing the
     * address, and updating the map readout when the map is visible.
     */
    private val compassLocationListener = object : LocationUpdater.CurrentLocationListener {
        override fun onLocationDetected(location: Location) {
            currentLocation = location
            val compassView = requireView().findViewById<CompassView>(R.id.compassView)
            compassView?.setUserLocation(location)

            // A copy of the fix with its latitude set to 90.0 keeps the user's longitude, which
            // gives the compass a target due north of the user.
            val north = Location(location)
            north.latitude = 90.0
            compassView?.setObjectLocation(north)

            try {
                // Asks for at most one address. Any exception from the lookup is printed, the
                // label keeps its old text, and the map update below still runs.
                val address = geocoder.getFromLocation(location.latitude, location.longitude, 1)
                if (address.isNotEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvLocation)?.let {
                        it.text =
                            LocationHelper.addressToString(address[0])
                    }
                } else {
                    // Clearing the label on an empty result stops an earlier address from staying
                    // on screen.
                    requireView().findViewById<TextView>(R.id.tvLocation)?.text = ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // While the map is hidden, neither the camera nor the latitude and longitude labels
            // are touched.
            if (isMapShowed()) {
                updateMapCamera()

                requireView().findViewById<TextView>(R.id.tvDegreeLat).text =
                    LocationHelper.convertLatitude(location.latitude)
                requireView().findViewById<TextView>(R.id.tvDegreeLong).text =
                    LocationHelper.convertLongitude(location.longitude)
            }
        }

        override fun onFailure() {

        }
    }
    /**
     * Runs on each fix once the map is ready and turns off every gesture and control, so the map
     * moves only by code. Turning on the my-location layer needs location permission at runtime,
     * or the Maps SDK throws a SecurityException.
     */
    private val mapLocationListener = object : LocationUpdater.CurrentLocationListener {
        override fun onLocationDetected(location: Location) {
            googleMap?.uiSettings?.setMyLocationButtonEnabled(false)
            googleMap?.uiSettings?.isZoomControlsEnabled = false
            googleMap?.uiSettings?.isZoomGesturesEnabled = false
            googleMap?.uiSettings?.isScrollGesturesEnabled = false
            googleMap?.uiSettings?.isCompassEnabled = false
            googleMap?.uiSettings?.isIndoorLevelPickerEnabled = false
            googleMap?.uiSettings?.isMapToolbarEnabled = false
            googleMap?.uiSettings?.isRotateGesturesEnabled = false
            googleMap?.uiSettings?.isTiltGesturesEnabled = false
            googleMap?.isMyLocationEnabled = true
            // Centres on currentLocation, which compassLocationListener stores.
            updateMapCamera()
            // The compass view keeps each listener once, so later fixes don't add it again.
            requireView().findViewById<CompassView>(R.id.compassView)
                .addListener(mapRotateListener)
        }

        override fun onFailure() {

        }
    }
    /**
     * Turns each compass rotation into a map bearing, so the map faces the same way as the device.
     */
    private val mapRotateListener = object : CompassView.RotateListener {
        override fun onStartRotate(yaw: Float) {
            animateMapCamera(yaw)
        }
    }
    /**
     * Assigned in onViewCreated only on API 23 and later, and used by the flash methods on those
     * versions.
     */
    private lateinit var newCamera: CameraManager
    /**
     * Assigned only when the torch is turned on below API 23, and released again in
     * turnOffFlashLight.
     */
    private lateinit var oldCamera: Camera
    /**
     * Created in onViewCreated, where a context is available.
     */
    private lateinit var geocoder: Geocoder
    private val compassUpdateListener = object : CompassSensorManager.CompassSensorListener {
        override fun onSensorUpdate(yaw: Float, pitch: Float, roll: Float) {
            // A negative yaw is shifted by 360. For example, -45 becomes 315, which falls in the
            // 292 to 338 band, so the label reads northwest.
            val yawDegree = yaw + if (yaw < 0) 360 else 0
            // Sectors are checked in ascending order, so each branch only needs its upper bound;
            // anything at or above 338, up to 360, is north again.
            val directionId = when {
                (yawDegree < 22) -> R.string.north
                (yawDegree < 68) -> R.string.northeast
                (yawDegree < 112) -> R.string.east
                (yawDegree < 158) -> R.string.southeast
                (yawDegree < 202) -> R.string.south
                (yawDegree < 248) -> R.string.southwest
                (yawDegree < 292) -> R.string.west
                (yawDegree < 338) -> R.string.northwest
                else -> R.string.north
            }

            // The string resource takes the heading as a format argument; toInt truncates, so
            // 337.9 is shown as 337.
            requireView().findViewById<TextView>(R.id.tvDegree).text =
                context!!.getString(directionId, yawDegree.toInt())
        }
    }
    /**
     * Copy of the stored count of times the fragment became visible to the user, used by
     * setUserVisibleHint.
     */
    var countRate1 = 0

    // The support Fragment (28.0.0) has no requireView: the view must be there.
    private fun requireView(): View = view!!

    /**
     * Inflates without attaching to the container; all wiring happens in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_compass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        geocoder = Geocoder(context)
        // A NullPointerException from initCompass is ignored, so map, button and prompt setup
        // below still runs.
        try{
            initCompass()
        }catch (e:NullPointerException){
        }
        // MapView needs onCreate with the saved state before getMapAsync, and onMapReady then
        // arrives asynchronously.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        requireView().findViewById<MapView>(R.id.mapView).getMapAsync(this)

        requireView().findViewById<AppCompatImageButton>(R.id.btnMap)
            .setOnClickListener { toggleMapView() }

        requireView().findViewById<AppCompatImageButton>(R.id.btnLocation).setOnClickListener {
            Intent(context, CurrentLocationActivity::class.java).run {
                // currentLocation is null until a fix arrives, so an early tap sends a null extra.
                putExtra(CurrentLocationActivity.EXTRA_LOCATION, currentLocation)
                startActivity(this)
            }
        }

        // The CameraManager torch API exists from API 23; older versions leave newCamera unset and
        // use the legacy Camera in the flash methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            newCamera = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btnFlash).setOnClickListener {
            // Checked on every tap; without a flash only a toast is shown and flashOn does not
            // change.
            val hasCameraFlash = activity!!.packageManager.hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH)
            if (hasCameraFlash) {
                if (flashOn) {
                    turnOffFlashLight()
                } else {
                    turnOnFlashLight()
                }
            } else {
                Toast.makeText(context, getString(R.string.flashlight_unavailable), Toast.LENGTH_SHORT).show()
            }
        }


        // A stored true under "RATE" hides the rate button, but its click listener is still set
        // below.
        if (MyPreferenceHelper.getBooleanValue("RATE", activity)) {
            val rateButton = requireView().findViewById<AppCompatImageButton>(R.id.imgRate)
            rateButton.visibility = View.GONE
        }
        requireView().findViewById<AppCompatImageButton>(R.id.imgRate).setOnClickListener {
            DialogRate(activity!!).show()
        }

        // The subscription button stays visible only when "STATUS" equals "NOT_SUB"; any other
        // value returned hides it.
        if (MyPreferenceHelper.getStringValue("STATUS", activity) != "NOT_SUB") {
            val subButton = requireView().findViewById<AppCompatImageButton>(R.id.imgSub)
            subButton.visibility = View.GONE
        }
        requireView().findViewById<AppCompatImageButton>(R.id.imgSub).setOnClickListener {
            startActivity(Intent(activity!!, SubscriptionActivity::class.java))
        }
    }

    /**
     * Runs only from onResume, so the background matches the hour at the last resume. For example,
     * hour 14 gives the afternoon image.
     */
    private fun updateBackground() {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val backgroundId = when {
            // 18..23 and 0..2 fall through to the night background.
            currentHour in 3..11 -> R.drawable.bg_morning
            currentHour in 12..17 -> R.drawable.bg_afternoon
            else -> R.drawable.bg_night
        }
        requireView().findViewById<ConstraintLayout>(R.id.rootView).setBackgroundResource(backgroundId)
    }

    /**
     * Hands the compass its sensor manager, a fixed target location, a point at latitude 90 on the
     * same longitude, and its drawable, then subscribes compassLocationListener, whose first fix
     * replaces the object location with north of the real position.
     */
    private fun initCompass() {
        val target = Location("")
        target.latitude = 21.034424
        target.longitude = 105.764093

        val north = Location("")
        north.latitude = 90.0
        north.longitude = 105.764093

        requireView().findViewById<CompassView>(R.id.compassView)
            .initializeCompass(
                CompassSensorManager.getInstance(context as Activity?), target, north, R.drawable.compass)
        requireView().findViewById<CompassView>(R.id.compassView).scaleType = ImageView.ScaleType.FIT_XY
        LocationUpdater.getInstance(context!!).addListener(compassLocationListener)

    }

    /**
     * The connectivity and GPS warnings only show dialogs, and the toggle goes ahead either way.
     * Which branch runs depends on the MapView's visibility, which hideViews sets to GONE only
     * when its 400 ms fade ends, so a second tap during the fade takes the hide branch again.
     */
    private fun toggleMapView() {
        if (!MainActivity.isConnected(activity!!)) {
            MainActivity.showAlertDialog(activity!!, "Internet is not connected", "Please connect internet and open app again to working correctly!")
        }
        if (!MainActivity.isLocationEnabled(activity!!)) {
            MainActivity.showAlertDialog(activity!!, "GPS is off", "Please turn on  GPS Location and open app again to working correctly!")
        }
        val mapView = requireView().findViewById<MapView>(R.id.mapView)
        if (mapView.visibility != View.VISIBLE) {
            hideViews(
                requireView().findViewById<TextClock>(R.id.tvTime),
                requireView().findViewById<AppCompatImageView>(R.id.imgLocation),
                requireView().findViewById<TextView>(R.id.tvLocation),
                requireView().findViewById<AppCompatImageButton>(R.id.btnFlash))
            // Resuming the MapView as it appears and pausing it as it hides matches the
            // isMapShowed checks in onResume and onPause, which forward those calls only for a
            // visible map.
            requireView().findViewById<MapView>(R.id.mapView).onResume()
            showViews(
                requireView().findViewById<View>(R.id.overlayView),
                mapView,
                requireView().findViewById<TextView>(R.id.tvDegreeLat),
                requireView().findViewById<TextView>(R.id.tvDegreeLong))
        } else {
            showViews(
                requireView().findViewById<TextClock>(R.id.tvTime),
                requireView().findViewById<AppCompatImageView>(R.id.imgLocation),
                requireView().findViewById<TextView>(R.id.tvLocation),
                requireView().findViewById<AppCompatImageButton>(R.id.btnFlash))
            requireView().findViewById<MapView>(R.id.mapView).onPause()
            hideViews(
                requireView().findViewById<View>(R.id.overlayView),
                mapView,
                requireView().findViewById<TextView>(R.id.tvDegreeLat),
                requireView().findViewById<TextView>(R.id.tvDegreeLong))
        }
    }

    /**
     * Visibility changes only when the fade animations end, so during a fade-out this still
     * returns true.
     */
    private fun isMapShowed(): Boolean {
        return if (requireView().findViewById<MapView>(R.id.mapView) != null
            && requireView().findViewById<MapView>(R.id.mapView).visibility == View.VISIBLE) {
            true
        } else {
            false
        }
    }

    /**
     * The map listener is added only here because it configures googleMap; after a pause, onResume
     * adds it again when googleMap is already set.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        LocationUpdater.getInstance(context!!).addListener(mapLocationListener)

    }

    /**
     * Jumps without animation to zoom 18 centred on the last fix, does nothing before the map is
     * ready, and throws if no fix has been stored.
     */
    internal fun updateMapCamera() {
        val googleMap = this.googleMap
        if (googleMap != null) {
            val latitude = currentLocation!!.latitude
            val longitude = currentLocation!!.longitude
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 18f))
        }
    }

    /**
     * The target is built from currentLocation before googleMap is checked, so a missing fix
     * throws even when the map is not ready; the zoom stays at 18 as in updateMapCamera.
     */
    internal fun animateMapCamera(bearing: Float) {
        val cameraPosition = CameraPosition.Builder()
            .target(LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
            .bearing(bearing)
            .zoom(18f)
            .build()
        googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    override fun onResume() {
        // The background and the visible map's resume come before any listener is added.
        updateBackground()
        if (isMapShowed()) {
            requireView().findViewById<MapView>(R.id.mapView).onResume()
        }
        // A non-null googleMap means onMapReady has already run, so the map listener removed in
        // onPause must be added again here.
        googleMap?.let {
            LocationUpdater.getInstance(context!!).addListener(mapLocationListener)
        }
        // A NullPointerException while re-registering the compass listener or resuming
        // LocationUpdater is ignored, and the sensor listener is still added.
        try{
            LocationUpdater.getInstance(context!!).addListener(compassLocationListener)
            LocationUpdater.getInstance(context!!).onResume()
        }catch (e:NullPointerException){
        }
        CompassSensorManager.getInstance(activity!!).addListener(compassUpdateListener)
        // The legacy camera let go in onPause is opened again for the torch.
        if (flashOnWhenPaused) {
            turnOnFlashLight()
        }
        super.onResume()
    }

    override fun onPause() {
        // Mirrors onResume: the MapView is paused only if it was visible and so was resumed.
        if (isMapShowed()) {
            requireView().findViewById<MapView>(R.id.mapView).onPause()
        }
        LocationUpdater.getInstance(context!!).removeListener(compassLocationListener)
        // Removed unconditionally, even if onMapReady never added it.
        LocationUpdater.getInstance(context!!).removeListener(mapLocationListener)
        LocationUpdater.getInstance(context!!).onPause()
        CompassSensorManager.getInstance(activity!!).removeListener(compassUpdateListener)
        // Before API 23 the torch holds the legacy camera, which is released while paused so other
        // apps can open it.
        flashOnWhenPaused = flashOn && Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        if (flashOnWhenPaused) {
            turnOffFlashLight()
        }
        super.onPause()
    }

    override fun onStop() {
        // MapView does not follow the fragment lifecycle itself; onStart, onStop,
        // onSaveInstanceState, onLowMemory and onDestroy are forwarded by hand.
        requireView().findViewById<MapView>(R.id.mapView).onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        requireView().findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        requireView().findViewById<MapView>(R.id.mapView).onLowMemory()
        super.onLowMemory()
    }

    override fun onStart() {
        requireView().findViewById<MapView>(R.id.mapView).onStart()
        super.onStart()
    }

    override fun onDestroyView() {
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }

    /**
     * On API 23 and later, the torch of the first id in cameraIdList is switched on without
     * holding a camera. On older versions, the legacy camera is opened, set to torch mode and
     * previewed. Any exception is printed and leaves flashOn and the icon unchanged.
     */
    private fun turnOnFlashLight() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val cameraId = newCamera.cameraIdList[0]
                newCamera.setTorchMode(cameraId, true)
            } else {
                try {
                    oldCamera = Camera.open()
                } catch (e: Exception) {
                }

                oldCamera.run {
                    val parameters = parameters
                    parameters!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    setParameters(parameters)
                    startPreview()
                }
            }
            // The state and the icon change only after the torch calls return without throwing.
            flashOn = true
            requireView().findViewById<AppCompatImageButton>(R.id.btnFlash).setImageResource(R.drawable.ic_flash_on)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each time the fragment becomes visible and "RATE" is not set, the stored count is raised and
     * saved, and from the second visit the dialog opens. For example, a stored 1 becomes 2, and 2
     * > 1 shows the dialog. Null pointer exceptions, such as a missing activity, are printed and
     * skipped.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            try {
                if (!MyPreferenceHelper.getBooleanValue("RATE", activity)) {
                    countRate1 = MyPreferenceHelper.getIntValue("countRate1", activity!!, 0)
                    countRate1 += 1

                    MyPreferenceHelper.putIntValue("countRate1", countRate1, activity!!)
                    if (countRate1 > 1) {
                        DialogRate(activity!!).show()
                    }
                }
            } catch (e: KotlinNullPointerException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * The legacy path stops the preview and releases the camera, so turnOnFlashLight must open it
     * again; as in turning on, flashOn and the icon change only on success.
     */
    private fun turnOffFlashLight() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val cameraId = newCamera.cameraIdList[0]
                newCamera.setTorchMode(cameraId, false)
            } else {
                oldCamera.run {
                    stopPreview()
                    release()
                }
            }
            flashOn = false
            requireView().findViewById<AppCompatImageButton>(R.id.btnFlash).setImageResource(R.drawable.ic_flash_off)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fades each view out over 400 ms; fillAfter keeps it transparent until the animation end sets
     * it to GONE.
     */
    private fun hideViews(vararg views: View) {
        for (v in views) {
            AlphaAnimation(1f, 0f).apply {
                duration = 400
                repeatCount = 0
                fillAfter = true
                fillBefore = true
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        v.visibility = View.GONE
                    }

                    override fun onAnimationStart(animation: Animation?) {

                    }
                })
                v.startAnimation(this)
            }
        }
    }

    /**
     * Fades each view in over 400 ms and sets it to VISIBLE only when the animation ends, so
     * isMapShowed stays false until the map's fade-in finishes.
     */
    private fun showViews(vararg views: View) {
        for (v in views) {
            AlphaAnimation(0f, 1f).apply {
                duration = 400
                repeatCount = 0
                fillAfter = true
                fillBefore = true
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        v.visibility = View.VISIBLE
                    }

                    override fun onAnimationStart(animation: Animation?) {

                    }
                })
                v.startAnimation(this)
            }
        }
    }
}
