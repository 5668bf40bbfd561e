/*
 * Renders a bubble-level screen driven by the shared compass sensor manager, which it listens to
 * only while resumed. Each update turns pitch and roll into a whole-degree tilt shown as text.
 * When that tilt is exactly 0 or 90, the background transition plays and two circle images are
 * hidden, and it reverses when the tilt leaves those values. The two circles are then sprung
 * toward positions computed from the angles. The springs and the TransitionDrawable are bound in
 * onViewCreated, before onResume attaches the listener, and `stable` tracks the current state so
 * each transition runs only on a change.
 */
package com.aldedex.gps.surface

import android.annotation.SuppressLint
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.support.animation.DynamicAnimation
import android.support.animation.SpringAnimation
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.aldedex.gps.R
import com.aldedex.gps.compass.CompassSensorManager
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

class SurfaceFragment : Fragment() {
    private lateinit var startXAnimation: SpringAnimation
    private lateinit var startYAnimation: SpringAnimation
    private lateinit var endXAnimation: SpringAnimation
    private lateinit var endYAnimation: SpringAnimation
    private lateinit var transition: TransitionDrawable
    /**
     * True while the last computed tilt was 0 or 90; it keeps the transition from restarting on
     * every sensor update.
     */
    private var stable: Boolean = false

    private val sensorListener: CompassSensorManager.CompassSensorListener =
        object : CompassSensorManager.CompassSensorListener {
            @SuppressLint("SetTextI18n")
            override fun onSensorUpdate(azimuth: Float, pitch: Float, roll: Float) {
                // Example: pitch -50 gives ceil(50.0) = 50. Pitch 10 with roll 70 gives max(10,
                // |90 - 70| = 20) = 20. Pitch 0.4 with roll 89.7 gives max(0.4, 0.3), truncated to
                // 0, which counts as stable.
                val delta: Int =
                    if (abs(pitch) > 45) ceil(abs(pitch.toDouble())).toInt() else max(
                        abs(pitch),
                        abs(90 - abs(roll))
                    ).toInt()

                view!!.findViewById<TextView>(R.id.tvPitch).text =
                    context!!.getString(R.string.degree, delta)

                if (delta == 0 || delta == 90) {
                    //Do when stable
                    if (!stable) {
                        // Fades the background to its second layer over 300 ms; reverseTransition
                        // below returns it in 100 ms.
                        transition.startTransition(300)
                        view!!.findViewById<ImageView>(R.id.imgStart).visibility = View.INVISIBLE
                        view!!.findViewById<ImageView>(R.id.imgEnd).visibility = View.INVISIBLE
                        stable = true
                    }

                } else {
                    //Do when un-stable
                    if (stable) {
                        transition.reverseTransition(100)
                        view!!.findViewById<ImageView>(R.id.imgStart).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.imgEnd).visibility = View.VISIBLE
                        stable = false
                    }
                }
                // The circles move on every update, whether stable or not.
                moveCircles(pitch, roll)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_surface, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The starting final position of 0 is replaced on the first update through
        // animateToFinalPosition.
        startXAnimation = SpringAnimation(this.view!!.findViewById(R.id.imgStart), DynamicAnimation.X, 0f)
        startYAnimation = SpringAnimation(this.view!!.findViewById(R.id.imgStart), DynamicAnimation.Y, 0f)
        endXAnimation = SpringAnimation(this.view!!.findViewById(R.id.imgEnd), DynamicAnimation.X, 0f)
        endYAnimation = SpringAnimation(this.view!!.findViewById(R.id.imgEnd), DynamicAnimation.Y, 0f)

        // The layout's background must be a TransitionDrawable, or this cast throws
        // ClassCastException.
        transition = this.view!!.findViewById<RelativeLayout>(R.id.mainLayout).background as TransitionDrawable
    }

    override fun onPause() {
        super.onPause()
        CompassSensorManager.getInstance(activity).removeListener(sensorListener)
    }

    override fun onResume() {
        super.onResume()
        // Paired with removal in onPause, so updates reach the view only between onResume and
        // onPause.
        CompassSensorManager.getInstance(activity).addListener(sensorListener)
    }

    /**
     * Example: a 1000x2000 layout with a 100 px image, pitch 0 and roll 90 gives centerX 500,
     * centerY 1000 and deltaY 0, so both circles land at (450, 950) and overlap. Roll 45 offsets X
     * by (90 - 45) / 45 * 500 = 500, giving startX -50 and endX 950. Pitch 45 gives deltaY 1000,
     * so startY -50 and endY 1950. Pitch and roll are truncated to whole degrees first.
     */
    private fun moveCircles(pitch: Float, roll: Float) {
        val startImgWidth = view!!.findViewById<ImageView>(R.id.imgStart).width
        val centerX = (view!!.findViewById<RelativeLayout>(R.id.mainLayout).width / 2).toFloat()
        val centerY = (view!!.findViewById<RelativeLayout>(R.id.mainLayout).height / 2).toFloat()

        val deltaY = (pitch.toInt() / 45.0f * centerY)
        //To center circle
        val startCircleX = centerX - (90.0f - abs(roll).toInt()) / 45.0f * centerX - startImgWidth / 2.0f
        val startCircleY = centerY - deltaY - startImgWidth / 2.0f

        val endCircleX = centerX + (90.0f - abs(roll).toInt()) / 45.0f * centerX - startImgWidth / 2.0f
        val endCircleY = centerY + deltaY - startImgWidth / 2.0f

        startXAnimation.animateToFinalPosition(startCircleX)
        startYAnimation.animateToFinalPosition(startCircleY)
        endXAnimation.animateToFinalPosition(endCircleX)
        endYAnimation.animateToFinalPosition(endCircleY)
    }
}
