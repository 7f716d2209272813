/*
 * Exercises the GPSTest activity under Robolectric. Each test launches the package's launcher
 * activity, with or without fine location already granted. It then calls StartClass and
 * onRequestPermissionsResult in the orders a game script and the system would use, and feeds
 * simulated location fixes and sensor readings through the shadows. The test then reads GPSTest's
 * static results. Because those statics persist between tests, each test first clears them. The
 * static helpers are shared with UnityGameExample, and addCompass must run before launch.
 */
package com.altalio.speedcamgermany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GPSTestTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * The toast text expected after both a denied answer and an empty one.
     */
    private static final String DENIED = "Permission Denied, You cannot access location data.";

    /**
     * Drives the lifecycle (pause, stop, resume) of the same activity that game holds.
     */
    private ActivityController<? extends Activity> controller;
    private GPSTest game;

    @Before
    public void newProcess() throws Exception {
        // The statics start over in each new process; Robolectric keeps one class per run.
        GPSTest.currentLocation = null;
        // Without this, a flag set by an earlier test's permission answer would leak into the next
        // test's assertions.
        GPSTest.finishedRequestPermission = false;
        // The field is private, so it is reached by reflection; setInt with a null target works
        // only because the field is static.
        Field pending = GPSTest.class.getDeclaredField("REQUESTING_PERMISSION");
        pending.setAccessible(true);
        // Clearing the pending request matters because a pending request stops StartClass from
        // asking again (see startClassAsksOnceWithCodeOne).
        pending.setInt(null, 0);
    }

    /** Launches the app as Android does, from the package's launch intent. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // Resolving the launch intent checks that the manifest's launcher is really GPSTest; with
        // no launcher the intent is null and the next lines throw NullPointerException.
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create through resume, so anything the activity registers on resume is
        // already live when launch returns.
        return Robolectric.buildActivity(main, intent).setup();
    }

    /**
     * Bearing and altitude keep Location's defaults; the time is the current clock so the fix
     * looks fresh.
     */
    static void sendFix(String provider, double latitude, double longitude, float speed) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(speed);
        fix.setTime(System.currentTimeMillis());
        send(fix);
    }

    static void send(Location fix) {
        // Relies on UnityPlayer.currentActivity, so it only works after launch; the fix reaches
        // only listeners registered for its provider.
        shadowOf((LocationManager) UnityPlayer.currentActivity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the queued callbacks so listeners have updated GPSTest before the caller reads
        // getSpeed or getLocation.
        ShadowLooper.idleMainLooper();
    }

    /** Gives the device an accelerometer and a magnetometer, before the app is launched. */
    static Sensor[] addCompass() {
        Sensor[] compass = {ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)};
        for (Sensor sensor : compass) {
            shadowOf(sensors()).addSensor(sensor);
        }
        // The order is fixed, and callers rely on it: index 0 is the accelerometer, index 1 the
        // magnetometer.
        return compass;
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    static void sendReading(Sensor sensor, float... values) {
        // Delivered only to listeners registered for this sensor, so readings after pause change
        // nothing.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    private void start(boolean granted) throws ClassNotFoundException {
        if (granted) {
            // The grant must come before launch, because the launch path checks it (compare the
            // two launch tests).
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        }
        controller = launch();
        // The cast relies on the activity having set currentActivity in onCreate.
        game = (GPSTest) UnityPlayer.currentActivity;
    }

    private PermissionsRequest dialog() {
        // Null until a request is made; the same object until a new one, so assertSame and
        // assertNotSame tell whether StartClass asked again.
        return shadowOf(game).getLastRequestedPermission();
    }

    private boolean tracking(String provider) {
        // True when at least one listener is registered for the provider.
        return !shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(provider).isEmpty();
    }

    @Test
    public void launchWithFineLocationTracksWithoutDialog() throws Exception {
        start(true);
        assertSame(controller.get(), game);
        assertSame(game, GPSTest.mContext);
        assertNull(dialog());
        assertTrue(tracking(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void launchWithoutFineLocationRaisesNoDialog() throws Exception {
        // Without the permission, launch neither asks nor tracks; asking is left to StartClass.
        start(false);
        assertNull(dialog());
        assertFalse(tracking(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void startClassGrantedStartsGpsAndNetworkUpdates() throws Exception {
        start(false);
        // Granting after launch makes StartClass register both providers directly, with no dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        assertEquals("OK", game.StartClass());
        assertNull(dialog());
        assertTrue(tracking(LocationManager.GPS_PROVIDER));
        assertTrue(tracking(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void startClassAsksOnceWithCodeOne() throws Exception {
        start(false);
        assertEquals("OK", game.StartClass());
        PermissionsRequest asked = dialog();
        assertEquals(1, asked.requestCode);
        assertEquals(FINE, asked.requestedPermissions[0]);
        // A second call while the first request is unanswered must not raise another dialog.
        game.StartClass();
        assertSame(asked, dialog());
    }

    @Test
    public void startClassDeniedBeforeShowsRationaleToast() throws Exception {
        start(false);
        // When a rationale is due, StartClass shows the toast instead of the dialog and still
        // returns "OK".
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        assertEquals("OK", game.StartClass());
        assertNull(dialog());
        assertEquals("GPS permission allows us to access location data. Please allow in App Settings for additional functionality.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedAnswerStartsTracking() throws Exception {
        start(false);
        game.StartClass();
        // Pausing mimics the dialog covering the activity.
        controller.pause();
        // The permission is granted in the app first, because the callback alone does not change
        // what a permission check returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        game.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(GPSTest.finishedRequestPermission);
        controller.resume();
        game.StartClass();
        // A speed of 7f is reported as the string "7.0".
        sendFix(LocationManager.GPS_PROVIDER, 40.4, -3.7, 7f);
        assertEquals("7.0", GPSTest.getSpeed());
        controller.pause();
        // After pause, neither provider keeps a listener.
        assertFalse(tracking(LocationManager.GPS_PROVIDER));
        assertFalse(tracking(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void deniedOrEmptyAnswerShowsToastAndAllowsAskingAgain() throws Exception {
        start(false);
        game.StartClass();
        PermissionsRequest first = dialog();
        game.onRequestPermissionsResult(1, new String[]{FINE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        assertTrue(GPSTest.finishedRequestPermission);
        game.StartClass();
        // After a denial, the next StartClass asks again with a new request.
        assertNotSame(first, dialog());
        ShadowToast.reset();
        // An empty grantResults array, as from a cancelled dialog, is treated like a denial; no
        // fix was sent, so the speed stays "Unknown".
        game.onRequestPermissionsResult(1, new String[]{FINE}, new int[0]);
        assertEquals(DENIED, ShadowToast.getTextOfLatestToast());
        assertEquals("Unknown", GPSTest.getSpeed());
    }

    @Test
    public void restartAnswerRestartsListeners() throws Exception {
        start(true);
        controller.pause();
        // Request code 3 with a grant re-registers listeners even while the activity is paused, so
        // the network fix below arrives.
        game.onRequestPermissionsResult(3, new String[]{FINE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(GPSTest.finishedRequestPermission);
        sendFix(LocationManager.NETWORK_PROVIDER, 1, 2, 5f);
        assertEquals("5.0", GPSTest.getSpeed());
    }

    @Test
    public void getSpeedFollowsTheLatestFixOfEitherProvider() throws Exception {
        start(true);
        // "Unknown" is reported until the first fix arrives.
        assertEquals("Unknown", GPSTest.getSpeed());
        sendFix(LocationManager.GPS_PROVIDER, 52.5, 13.4, 12.5f);
        assertEquals("12.5", GPSTest.getSpeed());
        // The latest fix wins whatever its provider: 0.25f after 12.5f gives "0.25".
        sendFix(LocationManager.NETWORK_PROVIDER, 52.5, 13.4, 0.25f);
        assertEquals("0.25", GPSTest.getSpeed());
    }

    @Test
    public void getLocationGivesTheFixWhileGranted() throws Exception {
        start(true);
        GPSTest.GPSLocation none = GPSTest.getLocation();
        // With no fix, every field of the result is zero.
        assertEquals(0, none.Latitude + none.Longitude + none.Altitude + none.TimeStamp + none.Bearing, 0);
        assertNull(GPSTest.lastLocation);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setAltitude(35);
        fix.setBearing(90);
        fix.setTime(1_700_000_000_000L);
        send(fix);
        GPSTest.GPSLocation at = GPSTest.getLocation();
        assertEquals(52.5, at.Latitude, 1e-9);
        assertEquals(13.4, at.Longitude, 1e-9);
        assertEquals(35, at.Altitude, 1e-9);
        // TimeStamp carries the fix's milliseconds as a double.
        assertEquals(1_700_000_000_000d, at.TimeStamp, 0);
        assertEquals(90, at.Bearing, 1e-6);
        assertSame(GPSTest.currentLocation, GPSTest.lastLocation);

        // After revocation getLocation reports zeros again, although lastLocation still holds the
        // old fix.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
        GPSTest.GPSLocation revoked = GPSTest.getLocation();
        assertEquals(0, revoked.Latitude + revoked.Longitude + revoked.Altitude + revoked.TimeStamp + revoked.Bearing, 0);
        assertNotNull(GPSTest.lastLocation);
    }

    @Test
    public void pauseStopsUpdatesAndResumeRestartsThem() throws Exception {
        start(true);
        sendFix(LocationManager.GPS_PROVIDER, 52.5, 13.4, 1f);
        controller.pause();
        // Sent while paused, this fix is never delivered, so the speed stays at 1f's "1.0".
        sendFix(LocationManager.GPS_PROVIDER, 52.6, 13.5, 2f);
        assertEquals("1.0", GPSTest.getSpeed());
        controller.stop();
        // Restarting re-registers the listeners, so the 3f fix is delivered.
        controller.start().resume();
        sendFix(LocationManager.GPS_PROVIDER, 52.6, 13.5, 3f);
        assertEquals("3.0", GPSTest.getSpeed());
    }

    @Test
    public void compassHeadingFollowsTheReadingsUntilPause() throws Exception {
        Sensor[] compass = addCompass();
        // The compass works without location permission.
        start(false);
        // Gravity along z means the device lies flat, face up.
        sendReading(compass[0], 0, 0, 9.81f);
        // The horizontal field along +y means the top of the device points to magnetic north,
        // heading 0; the z part of -40 is the field's downward dip.
        sendReading(compass[1], 0, 30, -40);
        assertEquals(0, GPSTest.getAngleOrientationCompass(), 0.01);
        // A field along -x puts magnetic north to the device's left, so the top faces east,
        // heading 90.
        sendReading(compass[1], -30, 0, -40);
        assertEquals(90, GPSTest.getAngleOrientationCompass(), 0.01);
        sendReading(compass[1], 30, 0, -40);
        // A field along +x means the top faces west; a heading of -90 is reported as 270, so the
        // result lies in 0 to 360.
        assertEquals(270, GPSTest.getAngleOrientationCompass(), 0.01);
        controller.pause();
        sendReading(compass[1], -30, 0, -40);
        // The heading stays at 270, so the sensor listeners are gone after pause.
        assertEquals(270, GPSTest.getAngleOrientationCompass(), 0.01);
    }
}
