/*
 * Keeps a started Android service running that asks both the GPS and the network provider for
 * location fixes and reports each one to the driver-location endpoint. onCreate fetches the
 * LocationManager and registers the two inner listeners. Every onLocationChanged stores the fix
 * and calls sendLocationUpdate, which builds a POST from shared-preference values and the fix's
 * coordinates. onDestroy removes both listeners, and START_STICKY lets the system recreate the
 * service after its process is killed.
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

public class LeavingSchoolService extends Service {

    /**
     * Stays null unless initLocationManager has run in onCreate, which is why onDestroy checks it
     * before removing listeners.
     */
    private LocationManager locationManager = null;
    /**
     * The array order is relied on: onCreate registers index 1 with the network provider and index
     * 0 with GPS, matching the names passed to each constructor.
     */
    LeavingLocationListener[] locationListeners = {new LeavingLocationListener(LocationManager.GPS_PROVIDER), new LeavingLocationListener(LocationManager.NETWORK_PROVIDER)};

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service only runs when it is started.
        return null;
    }

    private void initLocationManager() {
        Log.e("GPSServicce", "initializeLocationManager");
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }


    /**
     * Each listener keeps its own lastLocation, created empty with the provider name and then
     * overwritten by every fix it receives.
     */
    private class LeavingLocationListener implements LocationListener {
        Location lastLocation;

        public LeavingLocationListener(String provider) {
            Log.e("GPSServicce", "LSS MyLocationListener " + provider);
            lastLocation = new Location(provider);
        }

        /**
         * Every fix triggers one request immediately, with no batching or deduplication, so both
         * providers together can post about twice per 10-second interval.
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.e("GPSServicce", "LSS onLocationChanged: " + location);
            lastLocation.set(location);
            Log.i("CONTROL_TAG", "LeavingSchoolService Current LAT " + String.valueOf(lastLocation.getLatitude()) + " LeavingSchoolService Current LNG " + String.valueOf(lastLocation.getLongitude()));

            // send location update
            sendLocationUpdate(location);
            
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e("GPSServicce", "LSS onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e("GPSServicce", "LSS onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e("GPSServicce", "LSS onStatusChanged: " + provider);
        }
    }

    @Override
    public void onCreate() {
        Log.e("GPSServicce", "LSS service started");
        Log.e("GPSServicce", "LSS onCreate");

        initLocationManager();
        try {
            // Zero minimum distance keeps updates coming while stationary, paced only by the 10000
            // ms interval. Separate try blocks per provider let GPS still be requested when the
            // network request throws, and the reverse.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, locationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.i("GPSServicce", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("GPSServicce", "network provider does not exist, " + ex.getMessage());
        }
        try {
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
        Log.e("GPSServicce", "LSS onDestroy");
        super.onDestroy();
        if (locationManager != null) {
            for (int i = 0; i < locationListeners.length; i++) {
                try {
                    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
                    }

                    // A failure for one listener is logged and the loop moves on to the other.
                    locationManager.removeUpdates(locationListeners[i]);
                } catch (Exception ex) {
                    Log.i("GPSServicce", "fail to remove location listners, ignore", ex);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("GPSServicce", "LSS onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Nothing in onStartCommand reads the intent, so a null intent after a sticky restart is
        // not a concern here.
        return Service.START_STICKY;
    }


    private void sendLocationUpdate(Location location) {

        // Each call makes a new RequestSender, so no sender state carries over between fixes.
        RequestSender requestSender = new RequestSender(new RequestErrorHandler(getApplicationContext()), false, "LOGIN", 10000);
        JSONObject params = new JSONObject();

        try {
            // An absent key sends getString's empty-string default, and the lookups repeat for
            // each fix so newer values are picked up.
            params.put("userID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_ID",""));
            params.put("token", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN",""));
            params.put("trajectoryID", getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).getString("SHARED_PREFS_SELECTED_TRAJECTORY_ID",""));
            // Latitude and longitude are sent as strings, e.g. 33.5 becomes "33.5".
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));

        } catch (JSONException e) {
            // A failed put is only logged; the request below is still sent with the keys added so
            // far.
            Log.i("ERROR", "Error at...", e);
        }


        // All four outcome callbacks are empty, so the reply status is computed in prepareRequest
        // but nothing in this service reacts to it.
        requestSender.send(new JsonRequest<Void>(Request.Method.POST, ApiUrls.getUrl("/updateDriverLocation.php"), null , params, new ApiRequest.ResponseListener<JSONObject, Void>() {
            @Override
            public Response<ApiRequest.Response<JSONObject, Void>> prepareRequest(Response<ApiRequest.Response<JSONObject, Void>> response) {

                // A null parse result counts as a non-standard response, and the generic
                // unexpected-error string and STATUS_NON_STANDARD_RESPONSE_ERROR code are set on
                // the result; otherwise the parsed status code is copied over.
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
