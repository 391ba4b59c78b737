/*
 * Checks GeolocationService's one-shot request: request starts it as a caller does, runs the
 * recorded service intent synchronously and returns the newest broadcast after asserting its
 * action and request id. The test first expects an error broadcast while no location exists, then
 * a completed one carrying the coordinates once a GPS fix is simulated.
 */
package com.melritia.libuic8.gpsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.melritia.AppTestBase;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A caller's one-shot location request (GeolocationService.startGeolocation) and its status broadcast. */
public class GeolocationServiceTest extends AppTestBase {

    /** Starts a request as a caller does, runs the service on the intent it was started with, returns its last broadcast. */
    static Intent request(Application app, String id) {
        // Robolectric records startService instead of running it, so the service is built from the
        // recorded intent and handleIntent runs it on the test thread.
        GeolocationService.startGeolocation(new GpsRequest(app, id));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GeolocationService.class, started).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast belongs to this request; broadcasts from earlier calls stay in
        // the list.
        Intent last = sent.get(sent.size() - 1);
        assertEquals(GeolocationService.getActionBroadcast(), last.getAction());
        assertEquals(id, last.getStringExtra(GeolocationService.GPS_ID));
        return last;
    }

    @Test
    public void broadcastsTheDeviceLocationAndAnErrorWithoutOne() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before both requests, so the only difference between them is the simulated
        // location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent error = request(app, "fix-1");
        assertEquals(GeolocationService.STATUS_ERROR, error.getIntExtra(GeolocationService.STATUS, 0));
        assertTrue(error.getSerializableExtra(GeolocationService.ERROR_EXCEPTION) instanceof IOException);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.3293);
        here.setLongitude(18.0686);
        here.setTime(System.currentTimeMillis());
        // Once simulated, this fix is what the second request reports, compared within 1e-9
        // degrees.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);

        Intent done = request(app, "fix-2");
        assertEquals(GeolocationService.STATUS_COMPLETED, done.getIntExtra(GeolocationService.STATUS, 0));
        assertEquals("", done.getStringExtra(GeolocationService.GEO_SERVICE_ERROR_MESSAGE));
        Location got = done.getParcelableExtra(GeolocationService.LOCATION);
        assertEquals(59.3293, got.getLatitude(), 1e-9);
        assertEquals(18.0686, got.getLongitude(), 1e-9);
    }
}
