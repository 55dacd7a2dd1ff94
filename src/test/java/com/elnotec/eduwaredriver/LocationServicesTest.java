/*
 * Checks that both background location services post a simulated fix to the server for the
 * trajectory selected in preferences. setUp grants the location permissions and sets the endpoint,
 * driver id and a real login token. postsFix then stores the trajectory id, starts the service,
 * enables the provider and simulates one fix. It waits until StubServer holds exactly that fix for
 * that trajectory. The two services use different trajectories and providers, so their records
 * cannot be confused.
 */
package com.elnotec.eduwaredriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.elnotec.eduwaredriver.services.GoingToSchoolService;
import com.elnotec.eduwaredriver.services.LeavingSchoolService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import common.api.endpoint.config.EndpointConfig;
import stubserver.StubServer;

/** J10: the background services post each fix to /updateDriverLocation.php for the selected trajectory. */
@RunWith(RobolectricTestRunner.class)
public class LocationServicesTest {
    Application app;

    @Before
    public void setUp() {
        Settle.start();
        app = RuntimeEnvironment.getApplication();
        // Permissions are granted before any service is created, so a permission check made while
        // it starts already passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        EndpointConfig.setEndpoint(app, "https://bus-tracking.example/apis/schoolA");
        app.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit()
                .putString("EDUWARE_SHARED_PREFS_DRIVER_ID", "7")
                .putString("EDUWARE_SHARED_PREFS_DRIVER_TOKEN", StubServer.login("driver1", "pass123")).commit();
    }

    @Test
    public void eachServicePostsFixesForSelectedTrajectory() throws Exception {
        postsFix(GoingToSchoolService.class, "101", LocationManager.GPS_PROVIDER, 33.9, 35.48);
        postsFix(LeavingSchoolService.class, "102", LocationManager.NETWORK_PROVIDER, 33.8, 35.5);
    }

    void postsFix(Class<? extends Service> service, String trajectoryId, String provider, double lat, double lng) throws Exception {
        // The selected trajectory is written before the service is built, so whatever the service
        // reads at create or start sees it.
        app.getSharedPreferences("EDUWARE_DRIVER_SHARED_PREFS", Context.MODE_PRIVATE).edit()
                .putString("SHARED_PREFS_SELECTED_TRAJECTORY_ID", trajectoryId).commit();
        // startCommand is called with flags 0 and start id 1, the way a first start would be
        // delivered.
        ServiceController<? extends Service> controller = Robolectric.buildService(service, new Intent(app, service)).create().startCommand(0, 1);
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The provider is enabled before the fix is simulated.
        locationManager.setProviderEnabled(provider, true);
        locationManager.simulateLocation(fix);
        // Requiring exactly one record also catches a fix posted twice. The message names the
        // service that failed.
        assertTrue(service.getSimpleName(), Settle.until(() -> StubServer.locations(trajectoryId).size() == 1));
        assertArrayEquals(new double[]{lat, lng}, StubServer.locations(trajectoryId).get(0), 1e-9);
        // Destroys the service before the next postsFix starts another. Both runs share the same
        // shadow LocationManager.
        controller.destroy();
    }
}
