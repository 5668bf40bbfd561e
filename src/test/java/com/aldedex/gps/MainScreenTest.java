/*
 * Drives the app's main screen through AppHost, which launches it, advances time by milliseconds,
 * gives the top activity and records the intents sent outside the app. Each test calls device()
 * before launching, and then the main screen comes up; SubscriptionTest launches without it and
 * lands on SubscriptionActivity instead. The tests cover the two-page pager and its indicators,
 * refusal of the location permission, the offline alert and the rate dialog shown at start.
 */
package com.aldedex.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.aldedex.gps.compass.CompassFragment;
import com.aldedex.gps.surface.SurfaceFragment;
import com.aldedex.gps.utils.MyPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();

    private int image(int id) {
        // Compares indicators by the resource id their drawable was created from, which
        // Robolectric's shadow records.
        return shadowOf(((ImageView) host.top().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void grantedLocationShowsPagerWhoseIndicatorsFollowThePage() {
        // Page 0 is the compass, so after settling its indicator is the one lit.
        host.device().launch().run(500);
        ViewPager pager = host.top().findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(((MainActivity.FragmentAdapter) pager.getAdapter()).getItem(0) instanceof CompassFragment);
        assertTrue(((MainActivity.FragmentAdapter) pager.getAdapter()).getItem(1) instanceof SurfaceFragment);
        assertEquals(R.drawable.ic_indicator_on, image(R.id.indCompass));

        pager.setCurrentItem(1);
        // Time has to run before the page-change callback updates the indicators; after it, only
        // the current page's indicator shows on.
        host.run(500);
        assertEquals(R.drawable.ic_indicator_off, image(R.id.indCompass));
        assertEquals(R.drawable.ic_indicator_on, image(R.id.indSurface));
        pager.setCurrentItem(0);
        host.run(500);
        assertEquals(R.drawable.ic_indicator_on, image(R.id.indCompass));
    }

    @Test
    public void refusedLocationClosesTheMainScreen() {
        host.device();
        // The denial is set before launch, so the activity has to ask for the permission, as the
        // next assertion checks.
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.launch().run(100);
        MainActivity main = (MainActivity) host.top();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric doesn't answer the request itself, so the test delivers a denial with
        // request code 1; the screen is then expected to finish.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void offlineShowsTheInternetAlert() {
        host.device();
        // A null active network is how the app is made to see itself offline at launch.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.launch().run(100);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The title is looked up by the appcompat alertTitle id, so the alert must be built with
        // the support library's AlertDialog.
        assertEquals("Internet is not connected",
                ((TextView) alert.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    /**
     * Whatever the rating, the click must close the dialog within 600 ms and store RATE as true;
     * callers then check what differs by stars.
     */
    private DialogRate rate(float stars) {
        DialogRate dialog = (DialogRate) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(stars);
        dialog.findViewById(R.id.btnRating).performClick();
        host.run(600);
        assertFalse(dialog.isShowing());
        assertTrue(MyPreferenceHelper.getBooleanValue("RATE", host.app));
        return dialog;
    }

    @Test
    public void rateDialogAtStartSendsFourStarsOrMoreToTheStorePage() {
        // The rate dialog must already be showing 1.5 s after launch.
        host.device().launch().run(1500);
        rate(4);
        // The store link is the first intent the host saw leave the app.
        assertEquals("market://details?id=com.aldedex.gps", host.external.get(0).getDataString());
    }

    @Test
    public void rateDialogThanksForFewerStars() {
        host.device().launch().run(1500);
        rate(3);
        assertEquals("Thanks for rating our app!", ShadowToast.getTextOfLatestToast());
        assertTrue(host.external.isEmpty());

        host.launch().run(1500);  // rated: not shown again
        // No new dialog is created, so getLatestDialog still returns the dismissed one from the
        // first launch.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
