/*
 * An Android activity that hosts a Unity player and keeps the newest device location and compass
 * heading in static fields, which callers read through getLocation, getSpeed and
 * getAngleOrientationCompass. onCreate builds accelerometer and magnetometer listeners whose
 * readings feed updateCompass. onResume registers those listeners and starts the network and GPS
 * location listeners when fine location permission is held, or at once before Android M. onPause
 * and onStop remove location updates, and onPause also unregisters the sensors. StartClass can ask
 * for the permission instead; onRequestPermissionsResult then starts tracking and clears the
 * pending-request flag.
 */
package com.altalio.speedcamgermany;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

public class GPSTest extends com.unity3d.player.UnityPlayerActivity {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult: code 1
     * runs StartGPSTracking and code 3 runs startLocationListeners.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_LOCATION_REMOVE_LISTENERS = 2 ;
    private static final int PERMISSION_REQUEST_LOCATION_RESTART_LISTENERS = 3 ;

    /**
     * Set to the activity itself in onCreate.
     */
    public static Context mContext = null;
    /**
     * Set true once a permission answer for code 1 or 3 arrives, whether it was granted or denied;
     * nothing here sets it back to false.
     */
    public static boolean finishedRequestPermission = false;
    /**
     * Becomes 1 when askForPermission starts a request and returns to 0 when the answer is
     * handled; while it is 1, askForPermission does nothing, so repeated calls don't stack
     * dialogs.
     */
    private static int REQUESTING_PERMISSION = 0;

    /*-------------------------<<COMPAS>>----------------*/

    static SensorEventListener accelerometerListener;
    static SensorEventListener magnetometerListener;

    public static Sensor accelerometer;
    public static Sensor magnetometer;
    public static SensorManager sensorManager;


    private static float azimuthInDegrees ;
    private static float azimuthInRadiands;


    /**
     * Newest raw readings of each sensor. The Set flags stay false until that sensor's first
     * event, so updateCompass waits until both sensors have reported.
     */
    private static float[] lastAccelerometer = new float[3];
    private static float[] lastMagnetometer = new float[3];
    private static boolean lastAccelerometerSet = false;
    private static boolean lastMagnetometerSet = false;

    /**
     * A 3x3 rotation matrix stored row by row, and the azimuth, pitch and roll in radians that
     * getOrientation derives from it.
     */
    private static float[] rotationMatrix = new float[9];
    private static  float[] orientation = new float[3];


    /**
     * Copy of azimuthInDegrees; it stays 0 until the first successful compass update.
     */
    public static float currentAngleCompass = 0f;
    /*--------------------------<</COMPAS>>----------------*/



    /*--------------------------<<GPS>>----------------*/
    public static LocationManager myLocationManager;
    /**
     * currentLocation is the newest fix from either provider and is null until one arrives;
     * lastLocation is overwritten with it on each getLocation call.
     */
    public static Location currentLocation;
    public static Location lastLocation;

    final private static String TAG = "GPS_Unity";

    /**
     * Plain holder returned by getLocation; every field stays 0 when there is no fix or no
     * permission. TimeStamp holds Location.getTime, milliseconds since the epoch, stored as a
     * double.
     */
    public static class GPSLocation{
        public double Latitude;
        public double Longitude;
        public  double Altitude;
        public double TimeStamp;
        public double Bearing;
    }
    /*--------------------------<</GPS>>----------------*/

    static LocationListener networkLocationListener;
    static LocationListener gpsLocationListener;

    public static void startLocationListeners()
    {
        // Each call builds new listener objects and overwrites these fields. StopGPSTracking
        // removes only the listeners stored here, so those of an earlier call are removed first.
        if (gpsLocationListener != null) {
            myLocationManager.removeUpdates(networkLocationListener);
            myLocationManager.removeUpdates(gpsLocationListener);
        }
        // Both listeners only store the fix, so whichever provider reported last wins, and a
        // coarser network fix can replace a GPS fix.
        gpsLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };
        networkLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                currentLocation = location;
            }
            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        // A minimum time and distance of 0 ask for every update the provider produces.
        // myLocationManager must already be set, which StartGPSTracking does.
        myLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkLocationListener);
        myLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
  }




    @Override
    protected void onCreate(Bundle myBundle){
        super.onCreate(myBundle);
        mContext = this;
        // Placeholder so lastLocation is not null before the first getLocation call.
        lastLocation = new Location("LocationTest");

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        accelerometerListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // The event's values array may be reused by the system after the callback returns,
                // so its values are copied.
                System.arraycopy(event.values, 0, lastAccelerometer, 0, lastAccelerometer.length);
                lastAccelerometerSet = true;
                // An event from either sensor recomputes the heading from the newest pair of
                // readings.
                updateCompass();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        magnetometerListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                System.arraycopy(event.values, 0, lastMagnetometer, 0, lastMagnetometer.length);
                lastMagnetometerSet = true;
                updateCompass();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
    }

    private static void updateCompass()
    {
        // Both readings are needed; no rotation matrix is given in free fall or in too weak a field.
        if(lastAccelerometerSet && lastMagnetometerSet && SensorManager.getRotationMatrix(rotationMatrix, null, lastAccelerometer, lastMagnetometer))
        {
            SensorManager.getOrientation(rotationMatrix, orientation);
            // orientation[0] is the azimuth in radians. For example, -1.5708 becomes -90 degrees,
            // and (-90 + 360) % 360 = 270, which is west.
            azimuthInRadiands = orientation[0];
            // getOrientation gives -180 to 180 degrees: north is 0 and east 90 once turned into 0 to 360.
            azimuthInDegrees = ((float) Math.toDegrees(azimuthInRadiands) + 360) % 360;
            currentAngleCompass = azimuthInDegrees;
        }
    }

    @Override
    protected void onResume(){
        Log.d(TAG,"onResume") ;
        super.onResume();
        // The sensors run only between onResume and onPause, at the rate meant for UI updates.
        sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(magnetometerListener, magnetometer, SensorManager.SENSOR_DELAY_UI);

        // Runtime permissions exist only from Android M on; on earlier versions the permission
        // comes with installation. onResume never asks for the permission itself; only StartClass
        // does.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Si ya tiene el permiso que comienze el tracking de GPS
            if(checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,getApplicationContext(),this))
            {
                //----- initilizating the listeners of GPS
                StartGPSTracking();
            }
            else
            {
                Log.d(TAG,"Solicitando Request Permission en onResume");
            }
        }
        else
        {
            StartGPSTracking();
        }
    }

    @Override
    protected void onPause(){
        Log.d(TAG,"onPause") ;
        // Location updates stop whenever the activity leaves the foreground, and onResume starts
        // them again.
        StopGPSOnUnityEvents();
        sensorManager.unregisterListener(accelerometerListener);
        sensorManager.unregisterListener(magnetometerListener);
        super.onPause();
    }

    @Override
    protected  void onStop(){
        Log.d(TAG,"onStop");
        StopGPSOnUnityEvents();
        super.onStop();
    }


    public static String getSpeed()
    {
        // Speed in metres per second as text, for example 13.9f gives "13.9"; the text is
        // "Unknown" when no fix has arrived yet.
        return  currentLocation != null ? currentLocation.getSpeed() + "" :"Unknown";
    }

    public static float getAngleOrientationCompass()
    {
        // Degrees from 0 to 360; the value is 0 until both sensors have reported and a rotation
        // matrix was found.
        return  azimuthInDegrees;
    }

    /**
     * Starts tracking or asks for the permission, then returns "OK" in every case. A granted
     * answer arrives later in onRequestPermissionsResult with code 1.
     */
    public String StartClass()
    {
        Log.d(TAG,"Entrando a StartClass") ;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Si ya tiene el permiso que comienze el tracking de GPS
            if(checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,getApplicationContext(),this))
            {
                //----- initilizating the listeners of GPS
                StartGPSTracking();
            }
            else
            {
                Log.d(TAG,"Solicitando Request Permission desde onCreate de la Clase");
                askForPermission(PERMISSION_REQUEST_CODE_LOCATION);
            }
        }
        else
        {
            StartGPSTracking();
        }
        return "OK";
    }

    public static GPSLocation getLocation()
    {
        GPSLocation tmpLocation = new GPSLocation() ;

        // On Android M and later with a fix, the fields are copied only while the permission is
        // still held, so a revoked permission yields all zeros. With no fix, control reaches the
        // else branch, which also copies nothing.
        if(currentLocation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //Si ya tiene el permiso que retrone la localizacion

            if(checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext(), com.unity3d.player.UnityPlayer.currentActivity))
            {
                tmpLocation.Latitude = currentLocation.getLatitude();
                tmpLocation.Longitude = currentLocation.getLongitude();
                tmpLocation.Altitude = currentLocation.getAltitude();
                tmpLocation.TimeStamp = currentLocation.getTime();
                tmpLocation.Bearing = currentLocation.getBearing();
            }
        }
        else
        {
            if(currentLocation != null)
            {
                tmpLocation.Latitude = currentLocation.getLatitude();
                tmpLocation.Longitude = currentLocation.getLongitude();
                tmpLocation.Altitude = currentLocation.getAltitude();
                tmpLocation.TimeStamp = currentLocation.getTime();
                tmpLocation.Bearing = currentLocation.getBearing();
            }
         }
        // This runs even when nothing was copied, so lastLocation can become null.
        lastLocation =currentLocation;
        return tmpLocation;
    }

    /**
     * When the system says a rationale should be shown, only a toast appears and no dialog is
     * requested, so no onRequestPermissionsResult follows.
     */
    public static void requestPermission(String strPermission,int perCode,Context _c,Activity _a){

        if(ActivityCompat.shouldShowRequestPermissionRationale(_a,strPermission)){
            //This is called if user has denied the permission before
            Toast.makeText(com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext(), "GPS permission allows us to access location data. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();

        }else{
            ActivityCompat.requestPermissions(_a,new String[]{strPermission},perCode);
        }
    }

    /**
     * Returns true only for PERMISSION_GRANTED.
     */
    public static boolean checkPermission(String strPermission,Context _c, Activity _a){
        int result = ContextCompat.checkSelfPermission(_c, strPermission);
        if (result == PackageManager.PERMISSION_GRANTED){

            return true;

        } else {

            return false;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // grantResults can be empty when the request is interrupted, which the length checks treat
        // as a denial. Codes other than 1 and 3 are ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_LOCATION: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"Permiso concendido. StartGPSTracking");
                    StartGPSTracking();
                } else {
                    Toast.makeText(com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext(), "Permission Denied, You cannot access location data.", Toast.LENGTH_LONG).show();
                }
                REQUESTING_PERMISSION = 0;
                finishedRequestPermission = true;
                break;
            }
            case  PERMISSION_REQUEST_LOCATION_RESTART_LISTENERS:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG,"Permiso concendido. startLocationListeners");
                    startLocationListeners();
                } else {
                    Toast.makeText(com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext(), "Permission Denied, You cannot access location data.", Toast.LENGTH_LONG).show();
                }
                REQUESTING_PERMISSION = 0;
                finishedRequestPermission = true;
                break;
            }

        }
    }

    private void askForPermission(int permissionRequested)
    {
        if(REQUESTING_PERMISSION == 0)
        {
            REQUESTING_PERMISSION = 1;

            // The request goes through UnityPlayer.currentActivity, so the answer reaches the
            // onRequestPermissionsResult of that activity.
            if(!checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext(), com.unity3d.player.UnityPlayer.currentActivity))
            {
                Log.d(TAG,"Solicitando Permisos desde la Clase Android");
                requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, permissionRequested,com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext(), com.unity3d.player.UnityPlayer.currentActivity);
            }
        }
    }


    private void StartGPSTracking()
    {

            // The manager is fetched again on each start, before the listeners are replaced.
            myLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            startLocationListeners();


        }

    /**
     * Relies on StartGPSTracking having set the manager and both listeners; onResume does this
     * whenever it finds the permission held.
     */
    private void StopGPSTracking()
    {
        myLocationManager.removeUpdates(networkLocationListener);
        myLocationManager.removeUpdates(gpsLocationListener);
    }

    /**
     * On Android M and later, updates are removed only while the permission is held.
     */
    private void StopGPSOnUnityEvents(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG,"Comprombando permisos en StopGPSOnlyUnityEvents");
            if (checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, com.unity3d.player.UnityPlayer.currentActivity.getApplicationContext(), com.unity3d.player.UnityPlayer.currentActivity)) {
                StopGPSTracking();
            }
        }
        else
            StopGPSTracking();


    }
}
