/*
 * Turns an Android Address or raw coordinates into display text. addressToString joins the address
 * lines when there are several. Otherwise it falls back to street or locality with region and
 * country, and finally to hemisphere-prefixed degree-minute-second text from convertLatitude and
 * convertLongitude, which format the absolute value with Location.convert and split its
 * colon-separated result.
 */
package com.aldedex.gps.utils

import android.location.Address
import android.location.Location
import kotlin.math.abs

class LocationHelper {

    companion object {

        fun addressToString(address: Address): String {
            // Only a top index above 0, meaning two or more lines, takes this branch; a single
            // line at index 0 goes to the fallbacks.
            return if (address.maxAddressLineIndex > 0) {
                var str = ""
                for (i in 0..address.maxAddressLineIndex) {
                    str += address.getAddressLine(i)
                    // A newline goes between lines but not after the last.
                    if (i < address.maxAddressLineIndex) {
                        str += "\n"
                    }
                }
                str
            } else {
                if (address.thoroughfare != null)
                    address.thoroughfare + " " + address.adminArea + " " + address.countryName
                else if (address.locality != null)
                    address.locality + " " + address.adminArea + " " + address.countryName
                else
                    convertLatitude(address.latitude) + " " + convertLongitude(address.longitude)
            }
        }

        fun convertLatitude(latitude: Double): String {
            val str = StringBuilder()
            // The sign picks the hemisphere letter and abs removes the minus, so -33.5 becomes "S
            // " followed by 33°30' and the seconds.
            if (latitude < 0)
                str.append("S ")
            else
                str.append("N ")
            val parts = splitDegrees(Location.convert(abs(latitude), Location.FORMAT_SECONDS))
            str.append(parts[0]).append("°").append(parts[1]).append("'").append(parts[2]).append("\"")
            return str.toString()
        }

        fun convertLongitude(longitude: Double): String {
            val str = StringBuilder()
            // A negative longitude is west.
            if (longitude < 0)
                str.append("W ")
            else
                str.append("E ")
            val parts = splitDegrees(Location.convert(abs(longitude), Location.FORMAT_SECONDS))
            str.append(parts[0]).append("°").append(parts[1]).append("'").append(parts[2]).append("\"")
            return str.toString()
        }

        // Splits a "degrees:minutes:seconds" string into its parts
        private fun splitDegrees(value: String): Array<String> {
            // Trailing empty pieces are dropped; callers read indexes 0 to 2 as degrees, minutes
            // and seconds.
            return value.split(":".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
        }

    }

}
