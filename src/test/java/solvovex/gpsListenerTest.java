/*
 * Feeds gpsListener fixes directly and checks when a fix counts as found and when it counts as
 * stable. Longitude and latitude are read through static getters, so each test calls resetGPS
 * first to start from a known state. A jump in position or a zero longitude restarts the stability
 * count.
 */
package solvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class gpsListenerTest {

    private final gpsListener listener = new gpsListener();

    /**
     * Latitude is held at 45, so only the longitude varies between fixes.
     */
    private void fix(double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.0);
        location.setLongitude(longitude);
        listener.onLocationChanged(location);
    }

    @Test
    public void twentyNearEqualFixesMakeTheFixStableUntilReset() {
        listener.resetGPS();
        fix(2.0);
        assertTrue(listener.gpsFound());
        assertEquals(2.0, gpsListener.getLongitude(), 0);
        assertEquals(45.0, gpsListener.getLatitude(), 0);
        for (int i = 0; i < 19; i++)
            fix(2.0001);
        // Before the jump, nineteen fixes 0.0001 away from 2.0 were fed. After it, the jump fix
        // plus nineteen equal fixes are not yet stable, and one more makes it stable.
        fix(3.0); // a jump starts the count again
        for (int i = 0; i < 19; i++)
            fix(3.0);
        assertFalse(listener.gpsSignalStable());
        fix(3.0);
        assertTrue(listener.gpsSignalStable());
        // resetGPS clears the found and stable flags and sets the static longitude back to 0.0.
        listener.resetGPS();
        assertFalse(listener.gpsFound());
        assertFalse(listener.gpsSignalStable());
        assertEquals(0.0, gpsListener.getLongitude(), 0);
    }

    @Test
    public void zeroLongitudeClearsTheFix() {
        listener.resetGPS();
        for (int i = 0; i < 21; i++)
            fix(2.0);
        assertTrue(listener.gpsSignalStable());
        // A zero longitude clears a stable fix. The next non-zero fix is not stable at once,
        // because the count starts over.
        fix(0.0);
        assertFalse(listener.gpsFound());
        assertFalse(listener.gpsSignalStable());
        fix(2.0);
        assertFalse(listener.gpsSignalStable());
    }
}
