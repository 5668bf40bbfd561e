package com.aldedex.gps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as a tap on its icon would, lets it run for 8 s and writes a PNG of
 * the screen then on top to target/start.png. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost().launch();
        host.run(8000);
        host.screenshot("target/start.png");
        System.out.println("Started; the screen on top: " + host.top() + ", in target/start.png");
    }
}
