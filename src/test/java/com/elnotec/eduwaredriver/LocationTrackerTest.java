/*
 * Tests LocationTracker on a bare Activity with the location permissions granted and both the GPS
 * and network providers enabled. The callback appends each event name and a space to `events`, so
 * one string comparison checks both the order and the number of events. The tests cover the last
 * known fix at construction, updates before and after stopping, the five-argument constructor with
 * the network provider off, and how onActivityResult codes reach the callback.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elnotec.eduwaredriver.location.LocationCallback;
import com.elnotec.eduwaredriver.location.LocationTracker;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** J12: LocationTracker as both trip screens use it (coarse, not passive-only). */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {
    Activity activity;
    ShadowLocationManager locationManager;
    String events = "";
    /**
     * For example, ready followed by unavailable gives "ready unavailable ", with a trailing
     * space.
     */
    LocationCallback callback = new LocationCallback() {
        public void onLocationUnavailable() { events += "unavailable "; }
        public void onLocationReady() { events += "ready "; }
        public void onLocationChanged() { events += "changed "; }
    };

    @Before
    public void setUp() throws Exception {
        // The tracker's fix cache is static and outlives a test in this JVM.
        Field cache = LocationTracker.class.getDeclaredField("cachedLocation");
        cache.setAccessible(true);
        cache.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locationManager = shadowOf((LocationManager) activity.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    static Location fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void lastFixAndUpdatesFeedCallbackAndGettersAndSettingsFailureIsReported() throws Exception {
        // The last known fix is set before the tracker is built, and the getters are checked right
        // after construction without idling, so the tracker picks up the fix at construction.
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 33.1, 35.1));
        LocationTracker tracker = new LocationTracker(activity);
        tracker.setCallback(callback);
        assertEquals(33.1, tracker.getLatitude(), 1e-9);
        assertEquals(35.1, tracker.getLongitude(), 1e-9);

        // Play services are missing here: the client fails on its own thread, then reports on the main one.
        assertTrue(Settle.until(() -> "failed".equals(ShadowToast.getTextOfLatestToast())));

        tracker.startLocationUpdates();
        locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33.2, 35.2));
        // Idling the main looper delivers the simulated fix before events and getters are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("changed ", events);
        assertEquals(33.2, tracker.getLatitude(), 1e-9);
        assertEquals(35.2, tracker.getLongitude(), 1e-9);

        // After stopping, a further fix adds no event, so events stays at one "changed ".
        tracker.stopLocationUpdates();
        locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 33.3, 35.3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("changed ", events);
    }

    @Test
    public void coarseTrackerFollowsGpsWhenNetworkIsOff() {
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The five arguments are passed as they stand. Only the network provider is disabled, and
        // the fix arrives on GPS.
        LocationTracker tracker = new LocationTracker(activity, false, false, 60000, true);
        tracker.setCallback(callback);
        tracker.startLocationUpdates();
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 33.4, 35.4));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("changed ", events);
        assertEquals(33.4, tracker.getLatitude(), 1e-9);
    }

    @Test
    public void settingsResolutionResultReachesCallback() {
        LocationTracker tracker = new LocationTracker(activity);
        tracker.setCallback(callback);
        // RESULT_OK gives ready and RESULT_CANCELED gives unavailable, in the order of the calls.
        tracker.onActivityResult(Activity.RESULT_OK);
        tracker.onActivityResult(Activity.RESULT_CANCELED);
        assertEquals("ready unavailable ", events);
    }
}
