/*
 * Drives the main screen's compass page through AppHost, as a user and a device would. Each test
 * sets up the device, launches the app, lets the main looper run, then reads views of the activity
 * on top. Sensor readings, location fixes, SIM country, camera features and stored preferences are
 * set through Robolectric shadows before or between steps. tap clicks a view and runs 600 ms so
 * that started activities and pending work settle before the next assertion.
 */
package com.aldedex.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldedex.gps.utils.MyPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CompassPageTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh host whose
     * constructor clears the LocationUpdater and CompassSensorManager instances and the geocoder
     * addresses.
     */
    private final AppHost host = new AppHost();

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return host.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        host.top().findViewById(id).performClick();
        host.run(600);
    }

    @Test
    public void headingAndDialFollowTheSensorsAndTheAddressShowsEachLine() {
        host.device().launch().run(500);
        // The geocoder's three address lines are shown joined by newlines.
        assertEquals("Main St\nSpringfield\nUSA", text(R.id.tvLocation));

        host.orient(90.4, 0);
        assertEquals("East 90°", text(R.id.tvDegree));
        // The dial's rotation is the bearing minus the azimuth; -90.4 within 0.5 holds only while
        // the bearing from user to object is near 0.
        assertEquals(-90.4f, host.top().findViewById(R.id.compassView).getRotation(), 0.5f);
        host.orient(-89.6, 0);
        // An azimuth of -89.6 from the sensor range is shown on a 0..360 scale, as 270°.
        assertEquals("West 270°", text(R.id.tvDegree));
        host.orient(300.4, 0);
        assertEquals("Northwest 300°", text(R.id.tvDegree));
        host.orient(350.4, 0);
        // 350° still falls in the North sector.
        assertEquals("North 350°", text(R.id.tvDegree));
    }

    @Test
    public void networkFixComesBeforeGpsAndNoProviderIsAFailure() {
        host.device();
        // GPS is enabled with a fix elsewhere, but the app must take the network fix and never ask
        // GPS.
        shadowOf(host.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(host.locations()).simulateLocation(AppHost.fix(LocationManager.GPS_PROVIDER, -33.5, -70.5));
        host.launch().run(500);
        assertFalse(shadowOf(host.locations()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(shadowOf(host.locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        tap(R.id.btnLocation);
        // The network fix 21.0285: 0.0285 × 60 = 1.71, so 1'; 0.71 × 60 = 42.6".
        assertEquals("N 21°1'42.6\"", text(R.id.tvLat));

        // The new host is built only for its constructor, which clears the LocationUpdater
        // instance so getInstance below creates a fresh one.
        new AppHost();
        shadowOf(host.locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(host.locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        boolean[] failed = {false};
        LocationUpdater.Companion.getInstance(host.app).addListener(new LocationUpdater.CurrentLocationListener() {
            public void onLocationDetected(Location location) {
                throw new AssertionError(location);
            }

            public void onFailure() {
                failed[0] = true;
            }
        });
        // No looper run comes between adding the listener and this check, so with both providers
        // off the failure must be reported during getInstance or addListener.
        assertTrue(failed[0]);
    }

    @Test
    public void mapButtonShowsMapAndCoordinatesThenTurnsBack() {
        host.device().launch().run(500);
        tap(R.id.btnMap);
        assertTrue(shown(R.id.mapView));
        assertTrue(shown(R.id.overlayView));
        assertFalse(shown(R.id.tvTime) || shown(R.id.tvLocation) || shown(R.id.btnFlash));
        // A fix arriving while the map shows updates the coordinate texts: -33.5 is S 33°30'0"
        // since 0.5 × 60 = 30, and -70.5 is W 70°30'0".
        shadowOf(host.locations()).simulateLocation(AppHost.fix(LocationManager.NETWORK_PROVIDER, -33.5, -70.5));
        host.run(100);
        assertEquals("S 33°30'0\"", text(R.id.tvDegreeLat));
        assertEquals("W 70°30'0\"", text(R.id.tvDegreeLong));

        tap(R.id.btnMap);
        assertFalse(shown(R.id.mapView) || shown(R.id.tvDegreeLat) || shown(R.id.tvDegreeLong));
        assertTrue(shown(R.id.tvTime) && shown(R.id.tvLocation) && shown(R.id.btnFlash));
    }

    @Test
    public void locationButtonOpensCurrentLocationScreenAndBackCloses() {
        host.device().launch().run(500);
        tap(R.id.btnLocation);
        assertTrue(host.top() instanceof CurrentLocationActivity);
        assertEquals("Main St\nSpringfield\nUSA", text(R.id.tvAddress));
        assertEquals("N 21°1'42.6\"", text(R.id.tvLat));
        // 105.8542: 0.8542 × 60 = 51.252, so 51'; 0.252 × 60 = 15.12".
        assertEquals("E 105°51'15.12\"", text(R.id.tvLong));
        tap(R.id.btnBack);
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void flashButtonTurnsTheTorchOnAndOffOrSaysThereIsNone() throws Exception {
        host.device().launch().run(500);
        tap(R.id.btnFlash);
        // With no flash feature declared, tapping only shows the toast.
        assertEquals(host.app.getString(R.string.flashlight_unavailable), ShadowToast.getTextOfLatestToast());

        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) host.app.getSystemService(Context.CAMERA_SERVICE);
        // Once the flash feature and camera "0" exist, each tap toggles that camera's torch and
        // swaps the icon.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ImageView flash = host.top().findViewById(R.id.btnFlash);
        tap(R.id.btnFlash);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        tap(R.id.btnFlash);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void torchBeforeApi23LetsTheCameraGoWhileTheScreenIsLeft() {
        host.device().launch().run(500);
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // With SDK_INT forced to 22, the page lights the torch through the old Camera API, read
        // from the fragment's oldCamera field.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        tap(R.id.btnFlash);
        Fragment compass = ((MainActivity) host.top()).getSupportFragmentManager().getFragments().get(0);
        Camera lit = ReflectionHelpers.getField(compass, "oldCamera");
        assertTrue(shadowOf(lit).isPreviewing());

        tap(R.id.btnLocation);
        // Leaving for the location screen must release the camera, and coming back must open a
        // camera that is previewing and not released.
        assertTrue(shadowOf(lit).isReleased());
        tap(R.id.btnBack);
        Camera again = ReflectionHelpers.getField(compass, "oldCamera");
        assertTrue(shadowOf(again).isPreviewing() && !shadowOf(again).isReleased());
    }

    @Test
    public void rateDialogComesFromTheSecondShowingAndRatedHidesTheRateButton() {
        MyPreferenceHelper.putIntValue("count", 3, host.app);  // past the launches that ask at start
        host.device().launch().run(1500);
        ViewPager pager = host.top().findViewById(R.id.viewPager);
        // Each pass moves the pager to page 1 and back to page 0, counting as one showing; no
        // dialog may appear before the second showing completes.
        for (int showing = 1; showing <= 2; showing++) {
            assertEquals(null, ShadowDialog.getLatestDialog());
            pager.setCurrentItem(1);
            pager.setCurrentItem(0);
            host.run(500);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof DialogRate);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRating).performClick();

        // The rating is kept in preferences, so the next launch hides the rate button.
        host.launch().run(500);
        assertFalse(shown(R.id.imgRate));
    }

    @Test
    public void subscribeButtonShowsOnlyWhileNotSubscribed() {
        host.device().launch().run(500);
        // With the host's default SIM country the subscribe button stays hidden.
        assertFalse(shown(R.id.imgSub));

        MyPreferenceHelper.putIntValue("count", 3, host.app);
        shadowOf((android.telephony.TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // With a US SIM the app runs 7.5 s; after two taps on imgCloseSubMain the subscribe button
        // must show and open SubscriptionActivity.
        host.launch().run(7500);
        tap(R.id.imgCloseSubMain);
        tap(R.id.imgCloseSubMain);
        assertTrue(shown(R.id.imgSub));
        tap(R.id.imgSub);
        assertTrue(host.top() instanceof SubscriptionActivity);
    }
}
