/*
 * A rating prompt shown as a dialog with no title that cannot be cancelled. Tapping the root
 * layout closes it. Tapping the rate button records in preferences that a rating was given. It
 * then opens the app's store page for four stars or more, or thanks the user with a toast for
 * lower scores. The flag is written before the score is checked, so any rating, high or low, sets
 * it.
 */
package com.aldedex.gps

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.AppCompatRatingBar
import android.view.Window
import android.widget.Button
import android.widget.Toast
import com.aldedex.gps.utils.MyPreferenceHelper

class DialogRate(context: Context) : Dialog(context, R.style.DialogCustomTheme) {
    /**
     * Kept from the constructor and used for the preference write, the toast and starting the
     * store activity.
     */
    internal var context: Context

    init {
        this.context = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The back button does not close the dialog, so only the ctRoot and btnRating handlers
        // dismiss it.
        setCancelable(false)
        setContentView(layoutInflater.inflate(R.layout.dialog_rate, null))
        val ctRoot = findViewById<ConstraintLayout>(R.id.ctRoot)

        ctRoot.setOnClickListener {
            dismiss()
            cancel()
        }

        val btnRating = findViewById<Button>(R.id.btnRating)

        btnRating.setOnClickListener {
            MyPreferenceHelper.putBooleanValue("RATE", true, context)
            val ratingBar = findViewById<AppCompatRatingBar>(R.id.ratingBar)
            // rating is a float, so 4.0 and 4.5 both open the store, while 3.5 takes the toast
            // branch.
            if (ratingBar.rating >= 4) {
                val packageName = context.packageName
                // Tries the store app's market URI first; if no activity handles it, it falls back
                // to the web page for the same package id.
                try {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=$packageName")
                        )
                    )
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                        )
                    )
                }

                Handler().postDelayed({ dismiss() }, 500)
            } else {
                Toast.makeText(
                    context,
                    "Thanks for rating our app!",
                    Toast.LENGTH_SHORT
                ).show()
                dismiss()
            }
            Handler().postDelayed({ dismiss() }, 500)
        }


    }
}
