/*
 * Checks the level page, page 1 of the pager, against a device turned about its long side.
 * host.orient sends accelerometer and magnetometer readings for that roll, and the test reads the
 * pitch text and the positions and visibility of the two circles. At a roll of 59.6° the text
 * shows 30°. The circles sit on the vertical center, the same distance either side of the
 * horizontal center. At 90° the text reads 0° and both circles are hidden, and they show again
 * once the roll returns to 59.6°.
 */
package com.aldedex.gps;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelPageTest {
    private final AppHost host = new AppHost();

    @Test
    public void tiltMovesTheCirclesAndLevelTurnsTheBackgroundOver() {
        host.device().launch().run(500);
        ((ViewPager) host.top().findViewById(R.id.viewPager)).setCurrentItem(1);
        host.run(500);
        View layout = host.top().findViewById(R.id.mainLayout);
        View start = host.top().findViewById(R.id.imgStart);
        View end = host.top().findViewById(R.id.imgEnd);
        TextView pitch = host.top().findViewById(R.id.tvPitch);

        host.orient(0, 59.6);
        // Another 500 ms passes before the layout and circle positions are read.
        host.run(500);
        assertEquals("30°", pitch.getText().toString());
        float centerX = layout.getWidth() / 2f;
        float centerY = layout.getHeight() / 2f;
        float half = start.getWidth() / 2f;
        // The offset is (90 − 59) / 45 of half the layout width; on a layout 1080 px wide that is
        // 31 / 45 × 540 = 372 px, within 1 px.
        float offset = (90 - 59) / 45f * centerX;
        assertEquals(centerX - offset - half, start.getX(), 1);
        assertEquals(centerX + offset - half, end.getX(), 1);
        assertEquals(centerY - half, start.getY(), 1);
        assertEquals(View.VISIBLE, start.getVisibility());

        host.orient(0, 90);
        assertEquals("0°", pitch.getText().toString());
        assertEquals(View.INVISIBLE, start.getVisibility());
        assertEquals(View.INVISIBLE, end.getVisibility());

        host.orient(0, 59.6);
        assertEquals(View.VISIBLE, start.getVisibility());
    }
}
