/*
 * Drives MainActivity under Robolectric through permission, license, timer, location and display
 * behaviour, checking what its views and dialogs show. Each test builds the activity through start
 * or launch and moves its clock by calling updateActivity itself through tick, so results do not
 * depend on real time. Location fixes go through the shadow LocationManager and then an idle of
 * the main looper. The controller and activity fields are shared by the helpers and replaced on
 * every restart. The default time zone and the activity lifecycle are restored after each test.
 */
package com.dalmevia.www.solvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;

import solvovex.AstroTime;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void close() {
        // pausing drops the static listener, so the next test starts a search of its own
        controller.pause().stop().destroy();
        // timesFollowTheLongitudeAndTheZone changes the process-wide default zone, so it is put
        // back here before the next test runs.
        TimeZone.setDefault(zone);
    }

    /**
     * Builds and fully starts the activity. A null intent stands for a plain launch, while a
     * captured intent replays the app's own restart.
     */
    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Permission granted, the license accepted in its dialog, and the app up again from its launch intent. */
    private void launch() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(null);
        dialogView(R.id.buttonAccept).performClick();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop().destroy();
        start(restart);
        activity.stoptimertask(); // the tests run the app's tick themselves
    }

    /**
     * Each call is one second of the app's clock, so tick(75) reads "1:15" on the counter.
     */
    private void tick(int times) {
        for (int i = 0; i < times; i++)
            activity.updateActivity();
    }

    /**
     * The main looper is idled so the location callbacks queued by simulateLocation reach the
     * listener before the next tick.
     */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TextView dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * This is the preferences store the assertions read for the license, exit flags and timer
     * seconds.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyLocalUserPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Expects exactly three colon-separated integer fields, for example "18:41:50" gives 18*3600 +
     * 41*60 + 50 = 67310. Anything else throws.
     */
    private static int seconds(String hms) {
        String[] parts = hms.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    @Test
    public void asksForLocationAndGoesOnWhenGranted() {
        start(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Granting through the callback alone shows no dialog. The license dialog appears only
        // after the shadow permission is granted and the activity passes through pause and resume.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.pause().resume();
        assertNotNull(dialogView(R.id.buttonAccept));
    }

    @Test
    public void refusedPermissionShowsErrorWithClose() {
        start(null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal leaves an error dialog whose button reads "close" and a status line saying
        // location is off. Back then finishes the activity.
        assertEquals(activity.getString(R.string.NoPermissionMsg), dialogView(R.id.textErrMessage).getText().toString());
        assertEquals("close", dialogView(R.id.buttonOK).getText().toString());
        assertEquals(activity.getString(R.string.locationDisabled), text(R.id.textViewStatus));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenseAcceptSavesItAndRestartsTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(null);
        // Until acceptance the status line names the missing license. Accepting finishes the
        // activity and starts MainActivity again.
        assertEquals(activity.getString(R.string.license_not_accepted), text(R.id.textViewStatus));
        assertEquals("Decline", dialogView(R.id.buttonDecline).getText().toString());
        dialogView(R.id.buttonAccept).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stored flag and version are read only after pausing, the point by which this test
        // expects them written.
        controller.pause();
        assertTrue(prefs().getBoolean("licenseAccepted", false));
        assertEquals(activity.getString(R.string.version), prefs().getString("app_version", ""));
    }

    @Test
    public void licenseOfAnotherVersionAsksAgain() {
        // An acceptance stored under version "0.9" must still bring the license dialog up.
        prefs().edit().putBoolean("licenseAccepted", true).putString("app_version", "0.9").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(null);
        assertNotNull(dialogView(R.id.buttonAccept));
    }

    @Test
    public void aboutBoxClosesByItselfAfterThreeTicks() {
        launch();
        Dialog about = ShadowDialog.getLatestDialog();
        assertNotNull(about.findViewById(R.id.buttonOK));
        // The about box stays open through three ticks and is dismissed on the fourth.
        tick(3);
        assertTrue(about.isShowing());
        tick(1);
        assertFalse(about.isShowing());
    }

    @Test
    public void aboutBoxClosesOnOk() {
        launch();
        Dialog about = ShadowDialog.getLatestDialog();
        about.findViewById(R.id.buttonOK).performClick();
        assertFalse(about.isShowing());
        // Ticking past the auto-close point after the box was closed by hand has no assertion. The
        // test only requires that it does not throw.
        tick(4);
    }

    @Test
    public void searchCountsUntilAFixShowsThePosition() {
        launch();
        tick(1);
        // The counter shows m:ss and the status reads searching while there is no fix.
        assertEquals("0:01", text(R.id.textViewCount));
        assertEquals(activity.getString(R.string.gpsSearching), text(R.id.textViewStatus));
        assertEquals(activity.getString(R.string.time), text(R.id.textViewLSRT));
        fix(48.8566, 2.3522);
        tick(2);
        assertEquals("", text(R.id.textViewCount));
        assertEquals("", text(R.id.textViewStatus));
        // Degrees, minutes and seconds are truncated, not rounded. 2.3522 gives 0.3522*60 = 21.13'
        // and 0.132*60 = 7.9", so it shows 21 ' 7 ". 48.8566 gives 51.40' and 23.76", so it shows
        // 51 ' 23 ".
        assertEquals("2\u00b0  21 '  7 \"", text(R.id.textViewLongitude));
        assertEquals("48\u00b0  51 '  23 \"", text(R.id.textViewLatitude));
    }

    @Test
    public void timesFollowTheLongitudeAndTheZone() {
        // Etc zone names invert the sign, so Etc/GMT-5 is five hours ahead of UTC, shown as "GMT
        // +5".
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-5"));
        launch();
        fix(10.0, -70.0);
        tick(2);
        AstroTime astro = new AstroTime();
        astro.getLocalSiderealTime(astro.getJ2000day(), -70.0);
        // floorMod folds the difference into one day, so readings on either side of midnight still
        // count as close. For example, 00:00:01 against 23:59:59 gives 1 - 86399 = -86398, which
        // folds to 2.
        int apart = Math.floorMod(seconds(astro.getLocalSiderealTimeHMS()) - seconds(text(R.id.textViewLSRT)), 86400);
        assertTrue(apart <= 2 || apart >= 86398);
        assertTrue(text(R.id.textViewLocTime).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.textViewGMTofs).matches("GMT \\+5      GMT \\d\\d:\\d\\d:\\d\\d"));
        // "..." is what the DST view shows in this fixed-offset zone.
        assertEquals("...", text(R.id.textViewDST));
    }

    @Test
    public void tapOnTimeToggles12And24Hours() {
        launch();
        activity.findViewById(R.id.textViewLocTime).performClick();
        tick(1);
        assertTrue(text(R.id.textViewLocTime).matches("\\d{1,2}:\\d\\d:\\d\\d [AP]M"));
        activity.findViewById(R.id.textViewLocTime).performClick();
        tick(1);
        assertTrue(text(R.id.textViewLocTime).matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void tapOnCoordinatesTogglesDecimal() {
        launch();
        fix(48.8566, 2.3522);
        activity.findViewById(R.id.textViewLatitude).performClick();
        tick(1);
        // Tapping latitude switches longitude to decimal as well. Five-place truncation turns the
        // double nearest 2.3522 into 2.35219.
        assertEquals("2.35219\u00b0", text(R.id.textViewLongitude));
        activity.findViewById(R.id.textViewLongitude).performClick();
        tick(1);
        assertEquals("2\u00b0  21 '  7 \"", text(R.id.textViewLongitude));
    }

    @Test
    public void nightModeCheckBoxSwitchesColours() {
        launch();
        tick(1);
        int night = activity.getColor(R.color.colorNightText), day = activity.getColor(R.color.colorDayText);
        assertEquals(night, ((TextView) activity.findViewById(R.id.textViewLSRT)).getCurrentTextColor());
        activity.findViewById(R.id.checkBoxNightMode).performClick();
        tick(1);
        assertEquals(day, ((TextView) activity.findViewById(R.id.textViewLSRT)).getCurrentTextColor());
        assertEquals(day, ((TextView) activity.findViewById(R.id.textcopyright)).getCurrentTextColor());
    }

    @Test
    public void stateIsKeptAcrossRotationAndBackExit() {
        launch();
        tick(5);
        Dialog about = ShadowDialog.getLatestDialog();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the configuration change the controller holds a new activity, so the field is
        // refreshed. That new activity runs its own timer, which is stopped again below.
        controller.configurationChange(landscape);
        activity = controller.get();
        assertTrue(prefs().getBoolean("exited_with_config_change", false));
        // After rotation the latest dialog is still the same about box object.
        assertEquals(about, ShadowDialog.getLatestDialog());
        activity.stoptimertask();
        tick(1);
        // The count carries on from the five seconds before rotation, so one more tick reads 0:06.
        assertEquals("0:06", text(R.id.textViewCount));

        activity.onBackPressed();
        controller.pause().stop().destroy();
        // Leaving with back saves the exit flag and the 6 seconds counted so far. A fresh start
        // shows a dialog again and restarts the count at 0:01.
        assertTrue(prefs().getBoolean("exited_by_back_button", false));
        assertEquals(6, prefs().getInt("timer_seconds", 0));
        start(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        activity.stoptimertask();
        tick(1);
        assertEquals("0:01", text(R.id.textViewCount));
    }

    @Test
    public void genericAlertHasTheTitleAndAnOkButton() {
        start(null);
        activity.showGenericAlertDialog("Hello");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.appTitle), shadowOf(alert).getTitle().toString());
        assertEquals("Hello", shadowOf(alert).getMessage().toString());
        Button ok = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        // Dismissal after the neutral click is posted, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
    }

    @Test
    public void noFixForThirtyTicksAsksTheNetworkAndCountsMinutes() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        launch();
        tick(29);
        // After 29 ticks without a fix no network listener exists yet. By tick 75 there is exactly
        // one, not one per tick.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        tick(46);
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals("1:15", text(R.id.textViewCount));
    }

    @Test
    public void gpsOffAsksTheNetworkAtOnce() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        launch();
        tick(1);
        // With GPS disabled, the first tick registers a network listener while the status still
        // reads searching.
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(activity.getString(R.string.gpsSearching), text(R.id.textViewStatus));
    }

    @Test
    public void anglesAreTruncated() {
        start(null);
        // The sign stays on the degrees only. -10.999 gives 0.999*60 = 59.94' and 0.94*60 = 56.4",
        // so it shows -10° 59 ' 56 ".
        assertEquals("-10\u00b0  59 '  56 \"", activity.parseAngle(-10.999));
        assertEquals(2.35219, activity.roundDouble(2.3522, 5), 0);
        // roundDouble cuts toward zero, so -1.239 becomes -1.23, not -1.24.
        assertEquals(-1.23, activity.roundDouble(-1.239, 2), 0);
    }
}
