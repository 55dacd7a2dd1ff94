/*
 * Runs a started Android service that listens to both the GPS and the network location providers
 * and posts every reported fix to the driver-location endpoint. onCreate obtains the
 * LocationManager and registers the two inner listeners. Each fix reaching onLocationChanged goes
 * to sendLocationUpdate, and onDestroy unregisters both listeners. The driver id, token and
 * trajectory id are read from shared preferences at send time, so any that are not yet stored go
 * out as empty strings.
 */
package com.elnotec.eduwaredriver.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import common.api.endpoint.config.ApiUrls;
import com.elnotec.eduwaredriver.R;
import com.elnotec.eduwaredriver.core.AppContext;
import com.elnotec.eduwaredriver.core.RequestErrorHandler;
import com.elnotec.eduwaredriver.network.ApiRequest;
import com.elnotec.eduwaredriver.network.ApiResponse;
import com.elnotec.eduwaredriver.network.JsonRequest;
import com.elnotec.eduwaredriver.network.RequestSender;

import org.json.JSONException;
import org.json.JSONObject;

public class GoingToSchoolService extends Service {

    /**
     * Null until initLocationManager runs in onCreate; onDestroy checks it so teardown is skipped
     * when no manager was obtained.
     */
    private LocationManager locationManager = null;
    /**
     * Index 0 is built for GPS and index 1 for the network provider, and onCreate registers them
     * by these indices, so the order must match the provider each was constructed with.
     */
    GoingLocationListener[] locationListeners = {new GoingLocationListener(LocationManager.GPS_PROVIDER), new GoingLocationListener(LocationManager.NETWORK_PROVIDER)};

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The null check keeps a repeated call from replacing a manager that is already held.
     */
    private void initLocationManager() {
        Log.e("GPSServicce", "initializeLocationManager");
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }


    /**
     * One instance per provider; lastLocation starts as an empty Location tagged with that
     * provider's name.
     */
    private class GoingLocationListener implements LocationListener {
        Location lastLocation;

        public GoingLocationListener(String provider) {
            Log.e("GPSServicce", "MyLocationListener " + provider);
            lastLocation = new Location(provider);
        }

        /**
         * Each callback sends one request right away, so with two providers at a 10-second
         * interval, roughly two posts can go out every 10 seconds.
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.e("GPSServicce","onLocationChanged: " + location);
            // Location.set copies every field of the incoming fix, including its provider name,
            // into the existing object.
            lastLocation.set(location);
            Log.i("CONTROL_TAG", "GoingToSchoolService Current LAT " + String.valueOf(lastLocation.getLatitude()) + " GoingToSchoolService Current LNG " + String.valueOf(lastLocation.getLongitude()));

            // send location update
            sendLocationUpdate(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e("GPSServicce","GTSS onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e("GPSServicce","GTSS onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("GPSServicce","GTSS onStatusChanged: " + provider);
        }
    }

    @Override
    public void onCreate() {
        Log.e("GPSServicce","GTSS service started");
        Log.e("GPSServicce","GTSS onCreate");

        initLocationManager();
        try {
            // minTime 10000 ms with minDistance 0 asks for a fix about every 10 seconds even when
            // the device has not moved.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.i("GPSServicce", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("GPSServicce", "network provider does not exist, " + ex.getMessage());
        }
        try {
            // Each registration has its own try, so a missing provider or a denied permission for
            // the network request still lets GPS be registered, and the reverse.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 10000, 0,
                    locationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i("GPSServicce", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("GPSServicce", "gps provider does not exist " + ex.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        Log.e("GPSServicce","GTSS onDestroy");
        super.onDestroy();
        if (locationManager != null) {
            for (int i = 0; i < locationListeners.length; i++) {
                try {
                    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    }

                    // A failure removing one listener is logged, and the loop still goes on to
                    // remove the next.
                    locationManager.removeUpdates(locationListeners[i]);
                } catch (Exception ex) {
                    Log.i("GPSServicce", "fail to remove location listners, ignore", ex);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("GPSServicce","GTSS onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // The intent is not read, so a null intent on a sticky restart needs no handling here.
        return Service.START_STICKY;
    }


    private void sendLocationUpdate(Location location) {

        RequestSender requestSender = new RequestSender(new RequestErrorHandler(getApplicationContext()), false, "LOGIN", 10000);
        JSONObject params = new JSONObject();

        try {
            // A missing key is sent as getString's empty-string default, and the values are read
            // again for each fix so a newer trajectory selection applies to the next one.
            params.put("userID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_ID",""));
            params.put("token", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN",""));
            params.put("trajectoryID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("SHARED_PREFS_SELECTED_TRAJECTORY_ID",""));
            // Coordinates go as decimal strings, e.g. a latitude of 33.5 becomes "33.5".
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));

        } catch (JSONException e) {
            // If a put fails, only the error is logged and the request is still sent with the keys
            // added before it.
            Log.i("ERROR", "Error at...", e);
        }


        // The outcome callbacks are all empty, so whether the server accepted the location has no
        // effect on the service.
        requestSender.send(new JsonRequest<Void>(Request.Method.POST, ApiUrls.getUrl("/updateDriverLocation.php"), null , params, new ApiRequest.ResponseListener<JSONObject, Void>() {
            @Override
            public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {

                // A parsable reply supplies its own status code; otherwise the result gets the
                // non-standard-response code and the generic unexpected-error message.
                ApiResponse apiResponse = ApiResponse.parse(response.result.getData());

                if (null != apiResponse) {
                    response.result.setStatusCode(apiResponse.getStatusCode());
                }else {
                    Log.e("RESPONSE", "Parsing Error");
                    response.result.setMessage(AppContext.instance.context.getString(R.string.unexpectedError));
                    response.result.setStatusCode(ApiRequest.ResultCode.STATUS_NON_STANDARD_RESPONSE_ERROR.getCode());
                }

                return response;
            }

            @Override
            public void onSuccess(ApiRequest.Response<JSONObject, Void> response) {

            }

            @Override
            public void onFailure(ApiRequest.Response<JSONObject, Void> response) {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError(ApiRequest.Response<JSONObject, Void> response) {

            }
        }));

    }

}
