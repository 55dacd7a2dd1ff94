package com.elnotec.eduwaredriver.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.Random;

/**
 * Tracks the device location through LocationManager and reports to a LocationCallback. Call
 * setCallback early: the settings-check and activity-result paths call the callback without a null
 * check.
 */
public class LocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * This field is static, so every tracker in the process shares it. Once any tracker has a fix,
     * getLastLocation returns that fix instead of asking the system.
     */
    private static Location cachedLocation;
    private final static Random random = new Random();

    private static final double SQRT_2 = Math.sqrt(2.0);

    private LocationListener locationListener;
    private Location lastLocation;
    private LocationCallback callback;

    boolean initialized = false;
    boolean paused = false;

    private final boolean preferFineLocation;
    private final boolean passiveOnly;
    private final long updateInterval;
    private final boolean skipInitialLocation;
    private final LocationManager locationManager;

    private int noiseRadius;

    /**
     * The context is kept exactly as passed in, not as the application context, because the
     * resolution path casts it to Activity.
     */
    private Context context;

    GoogleApiClient apiClient;

    private Boolean settingsSatisfied = true;



    public LocationTracker(final Context context) {
        this(context, false);
    }

    public LocationTracker(final Context context, final boolean preferFineLocation) {
        this(context, preferFineLocation, false);
    }

    public LocationTracker(final Context context, final boolean preferFineLocation,
                           final boolean passiveOnly) {
        // The default update interval is 600000 ms, which is 10 minutes.
        this(context, preferFineLocation, passiveOnly, 600000);
    }

    public LocationTracker(final Context context, final boolean preferFineLocation,
                           final boolean passiveOnly, final long updateInterval) {
        this(context, preferFineLocation, passiveOnly, updateInterval, false);
    }

    public LocationTracker(final Context context, final boolean preferFineLocation,
                           final boolean passiveOnly, final long updateInterval, final boolean skipInitialLocation) {
        final Context applicationContext = context.getApplicationContext();
        locationManager = (LocationManager) applicationContext
                .getSystemService(Context.LOCATION_SERVICE);
        this.preferFineLocation = preferFineLocation;
        this.context = context;
        this.passiveOnly = passiveOnly;
        this.updateInterval = updateInterval;
        this.skipInitialLocation = skipInitialLocation;

        apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        apiClient.connect();

        // When this is skipped, lastLocation stays null and the getters return 0 until the first
        // update arrives.
        if (!skipInitialLocation) {
            lastLocation = getLastLocation();
            cacheLocation();
        }
    }

    /**
     * Returns the same object when noiseRadius is zero or negative. Otherwise it returns a copy,
     * so lastLocation itself is never shifted.
     */
    private Location offsetLocation(final Location location) {
        if (noiseRadius <= 0)
            return location;
        
        final Location offset = new Location(location);
        // Each axis gets a random meter offset divided by sqrt 2, so equal offsets of r on both
        // axes give a diagonal of about r. For example, r = 100 allows about 70.7 m per axis.
        // Longitude is shifted first, so its degree scale uses the unshifted latitude.
        offset.setLongitude(offset.getLongitude()
                + metersToLongitudeDegrees(randomOffset(noiseRadius) / SQRT_2, offset.getLatitude()));
        offset.setLatitude(offset.getLatitude()
                + metersToLatitudeDegrees(randomOffset(noiseRadius) / SQRT_2));


        return offset;
    }

    private void cacheLocation() {
        // A null fix never clears the shared cache.
        if (lastLocation != null) {
            cachedLocation = lastLocation;
        }
    }

    private static int randomOffset(final int radiusInclusive) {
        return random.nextInt(2 * radiusInclusive + 1) - radiusInclusive;
    }

    private LocationListener createLocationListener() {
        return new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                lastLocation = location;
                cacheLocation();

                if (callback != null) {
                    callback.onLocationChanged();
                }
            }

            @Override
            public void onStatusChanged(final String provider, final int status,
                                        final Bundle extras) {

            }

            @Override
            public void onProviderEnabled(final String provider) {

            }

            @Override
            public void onProviderDisabled(final String provider) {

            }
        };
    }

    /**
     * Any failure, including a missing permission or an unknown provider, yields null rather than
     * an exception.
     */
    @SuppressLint("MissingPermission")
    private Location getLastLocation() {
        if (cachedLocation != null) {
            return cachedLocation;
        } else {
            try {
                return locationManager.getLastKnownLocation(getProviderName());
            } catch (final Exception e) {
                return null;
            }
        }
    }

    private String getProviderName() {
        return chooseProvider(preferFineLocation);
    }

    /**
     * Fine: passive when passiveOnly, otherwise GPS. Coarse: network when it is enabled; otherwise
     * the fine choice if GPS or passive is enabled; otherwise network even though it is disabled.
     * Recursion goes at most one level, because the fine branch never recurses.
     */
    private String chooseProvider(final boolean fine) {
        if (fine) {
            if (passiveOnly) {
                return LocationManager.PASSIVE_PROVIDER;
            } else {
                return LocationManager.GPS_PROVIDER;
            }
        } else {
            if (isProviderAvailable(LocationManager.NETWORK_PROVIDER)) {
                if (passiveOnly) {
                    // This is only reached while network is enabled. getLastLocation swallows the
                    // exception, but startLocationUpdates lets it propagate.
                    throw new RuntimeException(
                            "There is no passive provider for the coarse location");
                } else {
                    return LocationManager.NETWORK_PROVIDER;
                }
            } else if (isProviderAvailable(LocationManager.GPS_PROVIDER)
                    || isProviderAvailable(LocationManager.PASSIVE_PROVIDER)) {
                return chooseProvider(true);
            } else {
                return LocationManager.NETWORK_PROVIDER;
            }
        }
    }

    /**
     * Any exception from the lookup counts as the provider being disabled.
     */
    private boolean isProviderAvailable(final String providerName) {
        try {
            return locationManager.isProviderEnabled(providerName);
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Returns the approximate distance in kilometers that the specified latitude degree measure
     * represents anywhere in the world.
     *
     * @param degrees the number of degrees latitude
     * @return the approximate distance in kilometers
     */
    public static double latitudeDegreesToKm(final double degrees) {
        // The float literal is widened to double, so results carry float rounding. One degree
        // comes to about 111133 m.
        return degrees * 111.133f;
    }

    /**
     * Returns the approximate distance in meters that the specified latitude degree measure
     * represents anywhere in the world.
     *
     * @param degrees the number of degrees latitude
     * @return the approximate distance in meters
     */
    public static double latitudeDegreesToMeters(final double degrees) {
        return latitudeDegreesToKm(degrees) * 1000;
    }

    /**
     * Returns the approximate distance in kilometers that the specified longitude degree measure
     * represents at the specified latitude.
     *
     * @param degrees  the number of degrees longitude
     * @param latitude the latitude at which the degree measure is taken
     * @return the approximate distance in kilometers
     */
    public static double longitudeDegreesToKm(final double degrees, final double latitude) {
        // This shrinks with cos(latitude). At 60 degrees, 1 degree of longitude is about 55.66 km.
        return degrees * 111.32f * Math.cos(Math.toRadians(latitude));
    }

    /**
     * Returns the approximate distance in meters that the specified longitude degree measure
     * represents at the specified latitude.
     *
     * @param degrees  the number of degrees longitude
     * @param latitude the latitude at which the degree measure is taken
     * @return the approximate distance in meters
     */
    public static double longitudeDegreesToMeters(final double degrees, final double latitude) {
        return longitudeDegreesToKm(degrees, latitude) * 1000;
    }

    /**
     * Returns the approximate degree measure for latitude for the specified number of meters
     * anywhere in the world.
     *
     * @param meters the distance in meters
     * @return the approximate latitude degree measure
     */
    public static double metersToLatitudeDegrees(final double meters) {
        // For example, 100 m gives about 0.0009 degrees of latitude.
        return meters / latitudeDegreesToMeters(1);
    }

    /**
     * Returns the approximate degree measure for longitude for the specified number of meters at
     * the specified latitude.
     *
     * @param meters   the distance to convert
     * @param latitude the latitude at which the distance is measured
     * @return the approximate longitude degree measure
     */
    public static double metersToLongitudeDegrees(final double meters, final double latitude) {
        // Near the poles the divisor approaches zero, so the result grows without bound.
        return meters / longitudeDegreesToMeters(1, latitude);
    }


    public void setCallback(LocationCallback callback) {
        this.callback = callback;
    }

    /**
     * Disconnects the Play-services client, which holds the context the tracker was built with.
     * Call it when that screen is destroyed.
     */
    public void disconnect() {
        apiClient.disconnect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(context, "failed",Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        // Any existing listener is removed first, so repeated calls leave exactly one
        // registration.
        if (locationListener != null) {
            stopLocationUpdates();
        }
        if (!skipInitialLocation) {
            lastLocation = getLastLocation();
        }

        locationListener = createLocationListener();
        // The arguments are the interval in ms and a 25 m minimum distance between updates.
        locationManager.requestLocationUpdates(getProviderName(), updateInterval, 25,
                locationListener);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @SuppressLint("MissingPermission")
    public void stopLocationUpdates() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
            // Clearing the field makes a second stop a no-op and lets start see that nothing is
            // registered.
            locationListener = null;
        }
    }


    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest locationRequest = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                Status status = result.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // Throws NullPointerException if setCallback was never called.
                        callback.onLocationReady();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                           // Requires the constructor context to be an Activity; otherwise the
                           // cast throws ClassCastException, which is not caught here.
                           status.startResolutionForResult((Activity) context, 5);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        settingsSatisfied = false;
                        callback.onLocationUnavailable();
                        break;
                }
            }
        });
    }




    /*
     * Methods to get location's latitude and longitude
     */
    public double getLatitude() {
        // Without a fix this returns 0, which cannot be told apart from a real zero coordinate.
        if (lastLocation == null) {
            return 0;
        }
        // Each call draws new noise, so latitude and longitude read in separate calls come from
        // different offsets.
        return offsetLocation(lastLocation).getLatitude();
    }

    public double getLongitude() {
        if (lastLocation == null) {
            return 0;
        }
        return offsetLocation(lastLocation).getLongitude();
    }


    /**
     * Only RESULT_OK and RESULT_CANCELED are handled, and other codes are ignored. Both handled
     * cases need a callback to be set.
     */
    public void onActivityResult(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                callback.onLocationReady();
                break;
            case Activity.RESULT_CANCELED:
                callback.onLocationUnavailable();
                break;
        }
    }
}
