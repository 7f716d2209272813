/*
 * Plays the game script's side by hand, printing what GPSTest returns instead of asserting. Inputs
 * come from system properties: "fixes" holds semicolon-separated latitude,longitude,speed triples
 * sent as GPS fixes, "grant" set to "false" denies the dialog, and "fields" holds magnetometer
 * triples. It reuses the GPSTestTest helpers, so the compass is added before launch and fixes are
 * delivered on the main looper.
 */
package com.altalio.speedcamgermany;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.LocationManager;
import com.unity3d.player.UnityPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/**
 * The game script's part, as a player would see it:
 * mvn -q test -Dtest=UnityGameExample -Dfixes="52.52,13.40,12.5;52.53,13.41,13.0" [-Dgrant=false]
 *     [-Dfields="0,30,-40;-30,0,-40"]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void play() throws Exception {
        String fields = System.getProperty("fields", "");
        // The sensors are added only when fields are given, and must be added before launch.
        Sensor[] compass = fields.isEmpty() ? null : GPSTestTest.addCompass();
        ActivityController<? extends Activity> app = GPSTestTest.launch();
        GPSTest game = (GPSTest) UnityPlayer.currentActivity;
        // Without permission at launch, this call is what raises the dialog read below.
        System.out.println("StartClass(): " + game.StartClass());

        PermissionsRequest dialog = shadowOf(game).getLastRequestedPermission();
        if (dialog != null) {
            // Any value other than "false", including no value at all, grants.
            boolean grant = !"false".equals(System.getProperty("grant"));
            if (grant) {
                // The grant must precede the callback, because the callback alone does not change
                // the permission state.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            System.out.println("permission dialog answered: " + (grant ? "granted" : "denied"));
            // Answers with the request's own code and permissions.
            game.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            if (!grant) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        String fixes = System.getProperty("fixes", "");
        if (fixes.isEmpty()) {
            System.out.println("getSpeed(): " + GPSTest.getSpeed());
        }
        // "".split(";") yields one empty string, which would fail to parse, hence the empty array;
        // a triple with fewer than three parts throws and fails the run.
        for (String fix : fixes.isEmpty() ? new String[0] : fixes.split(";")) {
            String[] f = fix.split(",");
            GPSTestTest.sendFix(LocationManager.GPS_PROVIDER, Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()), Float.parseFloat(f[2].trim()));
            GPSTest.GPSLocation at = GPSTest.getLocation();
            System.out.println("fix " + fix.trim() + " -> getSpeed(): " + GPSTest.getSpeed()
                    + "; getLocation(): latitude " + at.Latitude + ", longitude " + at.Longitude
                    + ", altitude " + at.Altitude + ", time " + (long) at.TimeStamp + ", bearing " + at.Bearing);
        }
        if (compass != null) {
            // The device is laid flat first so each field gives a heading, e.g. "-30,0,-40" gives
            // 90.
            GPSTestTest.sendReading(compass[0], 0, 0, 9.81f);
            System.out.println("device lying flat (accelerometer 0,0,9.81)");
            for (String field : fields.split(";")) {
                String[] m = field.split(",");
                GPSTestTest.sendReading(compass[1], Float.parseFloat(m[0].trim()), Float.parseFloat(m[1].trim()), Float.parseFloat(m[2].trim()));
                System.out.println("magnetometer " + field.trim() + " -> getAngleOrientationCompass(): " + GPSTest.getAngleOrientationCompass());
            }
        }
        // Pausing stops the listeners before the activity is stopped.
        app.pause().stop();
    }
}
