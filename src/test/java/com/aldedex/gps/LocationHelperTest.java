/*
 * Checks LocationHelper's text for coordinates and addresses: latitudes get N or S and longitudes
 * E or W by sign, then whole degrees, minutes and seconds. An address is expected to read from its
 * lines, else from street or locality with region and country, else from its coordinates.
 */
package com.aldedex.gps;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import com.aldedex.gps.utils.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    @Test
    public void degreesMinutesSecondsForBothHemispheres() {
        // For 21.0285: 0.0285 × 60 = 1.71 gives 1', and 0.71 × 60 = 42.6 gives the seconds. Whole
        // seconds print without a decimal, as the 0" cases show.
        assertEquals("N 21°1'42.6\"", LocationHelper.Companion.convertLatitude(21.0285));
        assertEquals("S 33°30'0\"", LocationHelper.Companion.convertLatitude(-33.5));
        assertEquals("N 0°0'0\"", LocationHelper.Companion.convertLatitude(0));
        // 0.8542 × 60 = 51.252 gives 51', and 0.252 × 60 = 15.12 gives the seconds.
        assertEquals("E 105°51'15.12\"", LocationHelper.Companion.convertLongitude(105.8542));
        assertEquals("W 0°30'0\"", LocationHelper.Companion.convertLongitude(-0.5));
    }

    @Test
    public void addressFromItsLinesElseStreetLocalityOrCoordinates() {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Main St");
        address.setAddressLine(1, "Springfield");
        assertEquals("Main St\nSpringfield", LocationHelper.Companion.addressToString(address));

        address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St, Springfield");
        address.setAdminArea("IL");
        address.setCountryName("USA");
        address.setLocality("Springfield");
        // Once admin area and country are set, the single address line is no longer what is
        // expected; locality joins them with spaces.
        assertEquals("Springfield IL USA", LocationHelper.Companion.addressToString(address));
        address.setThoroughfare("Main St");
        // A thoroughfare, when present, is expected in place of the locality.
        assertEquals("Main St IL USA", LocationHelper.Companion.addressToString(address));

        address = new Address(Locale.US);
        address.setLatitude(-33.5);
        address.setLongitude(-0.5);
        // With no lines or place names, both formatted coordinates are joined by one space.
        assertEquals("S 33°30'0\" W 0°30'0\"", LocationHelper.Companion.addressToString(address));
    }
}
