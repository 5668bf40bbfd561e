/*
 * Drives app startup and sets up the two-page UI. onCreate schedules a delayed rate dialog, then
 * asks for fine location permission on Marshmallow and later. Once permission is granted, or right
 * away on older releases, enableLocationSettings checks whether location is on. If it is off, the
 * Play services settings client prompts the user, and the answer returns through onActivityResult
 * with request code 123. Both callbacks loop back into enableLocationSettings, so initView builds
 * the layout and pager only once location is enabled. The compass sensor singleton is resumed and
 * paused together with the activity.
 */
package com.aldedex.gps

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageView
import android.widget.Toast
import com.aldedex.gps.compass.CompassFragment
import com.aldedex.gps.compass.CompassSensorManager
import com.aldedex.gps.surface.SurfaceFragment
import com.aldedex.gps.utils.MyPreferenceHelper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Task

class MainActivity : AppCompatActivity() {


    /**
     * If location is already on, this builds the UI directly. Otherwise it asks the settings
     * client whether a high-accuracy request (10 s interval, 5 s fastest) can be met, and a
     * resolvable failure shows the system dialog.
     */
    @SuppressLint("InlinedApi")
    private fun enableLocationSettings() {
        if (isLocationEnabled(this)) {
            initView()
        } else {
            val locationRequest: LocationRequest = LocationRequest.create()
                .setInterval(10000)
                .setFastestInterval(5000)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)

            val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)

            val gsc = LocationServices.getSettingsClient(this)
            val task: Task<LocationSettingsResponse> =
                gsc.checkLocationSettings(builder.build())

            task.addOnSuccessListener(this) {

            }

            // Only a ResolvableApiException can show the system dialog; any other failure ends the
            // flow here with no UI built.
            task.addOnFailureListener(this) { e ->
                if (e is ResolvableApiException) {
                    try {
                        // Request code 123 must match the check in onActivityResult, which
                        // receives the user's answer.
                        e.startResolutionForResult(this@MainActivity, 123)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        sendEx.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Show rate dialog when requested and not rated yet
        Handler().postDelayed({
            // Handler() binds to the main looper, so this runs on the UI thread 1000 ms after
            // onCreate.
            try {
                // intent.extras!! throws NullPointerException when the activity was started
                // without extras; the catch below swallows it, so no dialog appears in that case.
                if (!intent.extras!!.getBoolean("showRate")) return@postDelayed
                // A true "RATE" preference suppresses the dialog; it shows only while that value
                // is false or unset.
                if (!MyPreferenceHelper.getBooleanValue("RATE", this)
                ) {
                    DialogRate(this).show()
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }, 1000)

        //Enable gps and grant location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from Marshmallow; older releases grant them at
            // install and go straight to the settings check.
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Request code 1 is matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    1
                )
            } else {
                enableLocationSettings()
            }
        } else {
            enableLocationSettings()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 123 is the code passed to startResolutionForResult in enableLocationSettings.
        if (requestCode == 123) {
            if (Activity.RESULT_OK == resultCode) {
                initView()
                Toast.makeText(this, "Turn GPS OK", Toast.LENGTH_LONG).show()
            } else {
                // A declined dialog re-runs the check, and while location stays off it prompts
                // again, so the user is asked until they accept or leave.
                enableLocationSettings()
                Toast.makeText(
                    this,
                    "The application may not work properly, please turn on GPS!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    //After grant location permission
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            // An empty result array (an interrupted request) is ignored and changes nothing.
            if (grantResults.isNotEmpty()) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableLocationSettings()

                } else {
                    // finish() only schedules the close, so the toast created afterwards still
                    // appears.
                    finish()
                    Toast.makeText(
                        this,
                        "You need agree permission to continue!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    //Init view pager
    private fun initView() {
        //Connecting to internet pop up
        if (!isConnected(this)) {
            // The dialog is only a warning; the layout below is built whether or not a network is
            // present.
            showAlertDialog(
                this,
                "Internet is not connected",
                "Please connect internet and open app again to working correctly!"
            )
        }

        // The content view is set here rather than in onCreate, so the screen stays empty until
        // location is enabled.
        setContentView(R.layout.activity_main)
        findViewById<ViewPager>(R.id.viewPager).adapter =
            FragmentAdapter(
                supportFragmentManager
            )
        //View pager change listener
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Page 0 is the compass and page 1 the surface, matching FragmentAdapter.getItem; the
            // two indicator images swap on and off to match.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    findViewById<AppCompatImageView>(R.id.indCompass).setImageResource(R.drawable.ic_indicator_on)
                    findViewById<AppCompatImageView>(R.id.indSurface).setImageResource(R.drawable.ic_indicator_off)
                } else {
                    findViewById<AppCompatImageView>(R.id.indCompass).setImageResource(R.drawable.ic_indicator_off)
                    findViewById<AppCompatImageView>(R.id.indSurface).setImageResource(R.drawable.ic_indicator_on)
                }
            }

        })
    }

    override fun onResume() {
        super.onResume()
        CompassSensorManager.getInstance(this).onResume()
    }

    override fun onPause() {
        super.onPause()
        CompassSensorManager.getInstance(this).onPause()
    }

    companion object {
        /**
         * From API 28 this uses LocationManager.isLocationEnabled; earlier releases read the
         * secure LOCATION_MODE setting, which is treated as off when absent.
         */
        fun isLocationEnabled(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val locationManager =
                    context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.isLocationEnabled
            } else {
                val mode: Int = Settings.Secure.getInt(
                    context.contentResolver, Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF
                )
                mode != Settings.Secure.LOCATION_MODE_OFF
            }
        }

        //Checking connecting for internet to alert intenet for dialog
        fun isConnected(context: Context): Boolean {
            val connectivity =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is null when there is no default network, which counts as
            // disconnected.
            val info = connectivity.activeNetworkInfo
            return info != null && info.isConnected
        }

        fun showAlertDialog(context: Context, title: String, message: String) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
            builder.setMessage(message)
            // Because the dialog cannot be cancelled, only the OK button dismisses it.
            builder.setCancelable(false)
            builder.setPositiveButton(
                "OK"
            ) { dialog, which -> dialog.dismiss() }
            builder.create().show()
        }
    }

    /**
     * Creates both fragments once and returns the same instances on every call; any position other
     * than 1 yields the compass fragment.
     */
    class FragmentAdapter(fm: FragmentManager?) :
        FragmentPagerAdapter(fm) {
        private val compassFragment: CompassFragment =
            CompassFragment()
        private val surfaceFragment: SurfaceFragment =
            SurfaceFragment()

        override fun getItem(position: Int): Fragment {
            return if (position == 1) surfaceFragment else compassFragment
        }

        override fun getCount(): Int {
            return 2
        }
    }
}
