package com.aldedex.gps;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.aldedex.gps.compass.CompassSensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

/**
 * The host's part under Robolectric, as Android does it after a tap on the app's icon: builds the
 * activities that the app starts, keeps them in a back stack and lets the main looper run.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents for other apps (the store's purchase screen, the store page). */
    public final List<Intent> external = new ArrayList<>();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public AppHost() {
        HostGeocoder.addresses = new ArrayList<>();
        // One instance per process: a new app run starts without the last run's.
        for (Class<?> type : new Class<?>[]{LocationUpdater.class, CompassSensorManager.class}) {
            try {
                java.lang.reflect.Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The geocoding service: answers every Geocoder with the addresses the test gives. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        public static List<Address> addresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses.subList(0, Math.min(maxResults, addresses.size()));
        }
    }

    /** The device for the main screen: a SIM country that skips the subscription, location
     * granted, orientation sensors and a fix from the network provider with one address. */
    public AppHost device() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("vn");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors()).addSensor(ShadowSensor.newInstance(type));
        }
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 21.0285, 105.8542));
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "Main St");
        address.setAddressLine(1, "Springfield");
        address.setAddressLine(2, "USA");
        HostGeocoder.addresses = Arrays.asList(address);
        return this;
    }

    public static Location fix(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    public SensorManager sensors() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    public LocationManager locations() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A device lying flat (or turned by roll degrees about its long side) and facing azimuth. */
    public void orient(double azimuth, double roll) {
        double a = Math.toRadians(azimuth);
        double r = Math.toRadians(roll);
        send(Sensor.TYPE_ACCELEROMETER, (float) (-9.81 * Math.sin(r)), 0, (float) (9.81 * Math.cos(r)));
        send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-20 * Math.sin(a)), (float) (20 * Math.cos(a)), -40);
        run(100);
    }

    private void send(int type, float... values) {
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(sensors().getDefaultSensor(type), values).build());
    }

    /** Taps the app's icon: starts the launcher activity. */
    public AppHost launch() {
        start(new Intent(app, SubscriptionActivity.class));
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper for the given app time, starting each activity the app asks for. */
    public void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
            }
            if (!stack.isEmpty()) {
                draw(top().getWindow().getDecorView());  // a frame: view animations move on
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            try {
                Thread.sleep(5);  // lets the app's background threads post their results
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.peek().pause().stop();
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes a PNG of the window on top: the showing dialog, else the top activity. */
    public void screenshot(String path) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : top().getWindow()).getDecorView();
        try (FileOutputStream out = new FileOutputStream(path)) {
            draw(root).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap draw(View root) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }
}
