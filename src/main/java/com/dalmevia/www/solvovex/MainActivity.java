/*
 * Shows local sidereal time, local time, GMT offset, a DST flag and the device's longitude and
 * latitude, refreshed about once a second. onCreate checks the fine-location permission. onResume
 * reloads the saved state, shows the license or about dialog, and starts a location search, which
 * registers a gpsListener and starts a Timer. Each tick is posted to the main thread as
 * updateActivity, which reads the listener's coordinates, works out the times with AstroTime,
 * colours the views for night or day and then calls updateActivityText to write the strings. Most
 * state sits in static fields and is written to shared preferences on pause, stop and destroy, so
 * the next start can tell a back-button exit from a configuration change.
 */
package com.dalmevia.www.solvovex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import solvovex.AstroTime;
import solvovex.gpsListener;

public class MainActivity extends AppCompatActivity {


    private static boolean RESTART_APP = true;

    private static Toast toast;
    private static String version;
    private Dialog aboutBoxDlg;

    /**
     * Request codes for requestPermissions, matched in onRequestPermissionsResult.
     * checkGPSPermissions sends only the GPS code, and both codes are handled the same way.
     */
    private static final int POLARISVIEW_PERMISSIONS_GPS_REQUEST = 829;
    private static final int POLARISVIEW_PERMISSIONS_LOCATION_REQUEST = 588;
    /**
     * Number of ticks of timerSeconds without a fix after which updateActivityText also asks the
     * network provider for updates.
     */
    private static int GPS_TIMEOUT = 30;
    private static int GPS_STABLE = 20;
    /**
     * Last coordinates in degrees. They are saved as floats in preferences, so values reloaded
     * after a restart carry only float precision.
     */
    private static double longitude = 0.0;
    private static double latitude = 0.0;
    /**
     * Counts timer ticks while a listener exists. It drives the search counter shown on screen,
     * closes the about box after 3 ticks and triggers the GPS timeout.
     */
    private static int timerSeconds = 0;
    private static String gpsStatusStr;
    private static String USER_PREFS_NAME = "MyLocalUserPrefs";
    private static String locSideRealTime = "";
    private static String localTime = "";
    private static double j2000day;

    /**
     * Set by startGPSsearch from the providers' enabled state at the start of a search.
     * locationEnabled is true when either the GPS or the network provider was enabled.
     */
    private static boolean gpsEnabled = false;
    private static boolean networkProviderEnabled = false;
    private static boolean locationEnabled = false;
    private static boolean gpsFound = false;
    private static boolean gpsSearchTimedOut = false;
    private static boolean nightModeActive = true;
    private static boolean licenseAccepted = false;
    private static boolean restartAfterLicenseAccept = false;

    private static boolean gpsHasPermission = false;

    /**
     * ranCreate marks a fresh onCreate and is cleared once a search has started.
     * exitedByBackButton and configChangeOnLastExit describe how this instance exits and are
     * saved. The lastExit_ pair are those saved values read back on resume, and together they
     * decide whether the about box is shown and the search is reset.
     */
    private static boolean ranCreate = false;
    private static boolean exitedByBackButton = false;
    private static boolean configChangeOnLastExit = false;
    private static boolean lastExit_fromBackButton = false;
    private static boolean lastExit_fromConfigChange = false;
    private static boolean killedAboutDialog = false;

    private static boolean use12HrFormat = false;
    private static boolean showDecimalCoords = false;


    Timer timer;
    TimerTask timerTask;
    /**
     * Created with the activity on the main thread, so posts run on the UI thread. Timer ticks
     * arrive on the Timer's own thread, and views may only be touched from the UI thread.
     */
    final Handler timerHandler = new Handler();
    AstroTime astro = new AstroTime();
    GregorianCalendar tm = new GregorianCalendar();
    private static String latitudeStr;
    private static String longitudeStr;
    private static String counterStr;
    /**
     * Static, so the listener and manager outlive a single activity instance. onPause nulls the
     * listener so the next resume registers a new one.
     */
    private static gpsListener gpsLocListener;
    private static LocationManager locationManager;
    CheckBox nightModeActiveBox;
    private static double locSiderealAng;

    @Override
    protected void onCreate(Bundle savedBundleInst) {

        // Clears flags that a previous instance may have left in the static fields, so this
        // instance starts out counted as a fresh launch.
        gpsHasPermission = false;
        ranCreate = true;
        exitedByBackButton = false;
        configChangeOnLastExit = false;
        killedAboutDialog = false;
        super.onCreate(savedBundleInst);

        setContentView(R.layout.activity_main);
        // Returns false and asks for the permission when it is not granted. The answer arrives
        // later in onRequestPermissionsResult. The system permission dialog pauses the activity,
        // so onResume runs again afterwards and sees the new value.
        gpsHasPermission = checkGPSPermissions();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        TextView textGPSstatus = (TextView) findViewById(R.id.textViewStatus);
        // Loads the saved exit flags, license state and coordinates; the checks below depend on
        // them.
        getMySrtConfiguration();

        if (gpsHasPermission) {
                if (!licenseAccepted)
                    showLicenseDialog();
                else {
                    // The about box appears only on a fresh start: after a back-button exit or a
                    // new onCreate, never after a configuration-change exit. For example, a
                    // rotation sets configChangeOnLastExit in onDestroy, it is saved, and here
                    // lastExit_fromConfigChange is true, so no dialog is shown.
                    if ((lastExit_fromConfigChange == false) && (lastExit_fromBackButton || ranCreate == true)) {
                        showAboutDialog();
                    }
                }

            if (!licenseAccepted) {
                gpsStatusStr = getString(R.string.license_not_accepted);
                textGPSstatus.setText(gpsStatusStr);
            }
        }
        // Both permission and license are needed before a location search starts. Without the
        // permission the status line shows the location-disabled text; without the license it
        // keeps the license message set above.
        if (gpsHasPermission && licenseAccepted) {
            startGPSsearch();
        }
        else if (!gpsHasPermission) {
            gpsStatusStr = getString(R.string.locationDisabled);
            textGPSstatus.setText(gpsStatusStr);
        }

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Saved by saveStateForReuse in the onPause and onStop that follow, so the next resume
        // treats the launch as fresh.
        exitedByBackButton = true;
        // gpsLocListener is null when no search was started (no license or no permission).
        if (gpsLocListener != null)
            gpsLocListener.resetGPS();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticks so updateActivity does not run while the activity is paused. startTimer
        // builds a new Timer when the search restarts.
        stoptimertask();

        // Updates are removed only when they were requested, since locationEnabled is set only
        // when a provider is asked or about to be. The listener is dropped afterwards so that
        // startGPSsearch builds a new one on resume.
        if (gpsHasPermission) {
            if ((gpsLocListener != null) && (locationManager != null) && (locationEnabled))
                locationManager.removeUpdates(gpsLocListener);
        }

        if (gpsLocListener != null)
            gpsLocListener = null;

        // Saves here as well as in onStop and onDestroy, so the state reaches preferences even if
        // the later callbacks never run.
        saveStateForReuse();
    }


    @Override
    public void onStop() {
        super.onStop();
        saveStateForReuse();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Returns the bits of the configuration changes that are destroying this instance. Any of
        // the listed bits marks the exit as a configuration change, and ordinary finishing leaves
        // the flag false.
        int cfgFlags = getChangingConfigurations();

        if (((cfgFlags & ActivityInfo.CONFIG_ORIENTATION) > 0) ||
            ((cfgFlags & ActivityInfo.CONFIG_SCREEN_LAYOUT) > 0) ||
            ((cfgFlags & ActivityInfo.CONFIG_SCREEN_SIZE) > 0) ||
            ((cfgFlags & ActivityInfo.CONFIG_KEYBOARD) > 0) ||
            ((cfgFlags & ActivityInfo.CONFIG_KEYBOARD_HIDDEN) > 0) ||
            ((cfgFlags & ActivityInfo.CONFIG_UI_MODE) > 0))
            configChangeOnLastExit = true;

        // Saves again so that a configuration-change flag set just above reaches preferences.
        saveStateForReuse();
    }

    /******************************* UTILITY FUNCTIONS *****************************************************/
    private void getMySrtConfiguration() {
        // When a key is missing, as on first run, the defaults are no exits recorded, counter 0,
        // coordinates 0 and gps_found true.
        SharedPreferences userPrefs = getSharedPreferences(USER_PREFS_NAME, MODE_PRIVATE);

        lastExit_fromBackButton = userPrefs.getBoolean("exited_by_back_button", false);
        lastExit_fromConfigChange = userPrefs.getBoolean("exited_with_config_change", false);
        timerSeconds = userPrefs.getInt("timer_seconds", 0);
        gpsFound = userPrefs.getBoolean("gps_found", true);
        longitude = userPrefs.getFloat("gps_longitude", 0.0f);
        latitude = userPrefs.getFloat("gps_latitude", 0.0f);
        version = userPrefs.getString("app_version", "0.0.0");
        licenseAccepted = userPrefs.getBoolean("licenseAccepted", false);
        // License acceptance is tied to the saved version string. A stored version that differs
        // from the version resource, including the default on first run, asks for the license
        // again.
        if (!version.equals(getString(R.string.version)))
            licenseAccepted = false;
    }

    private void saveStateForReuse() {
        SharedPreferences userPrefs = getSharedPreferences(USER_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor savedPrefs = userPrefs.edit();

        savedPrefs.putBoolean("licenseAccepted", licenseAccepted);
        // The stored version moves forward only once the license is accepted. An unaccepted
        // license therefore keeps the older version, and the next load still clears acceptance.
        if (licenseAccepted)
            version = getString(R.string.version);
        savedPrefs.putString("app_version", version);

        savedPrefs.putBoolean("exited_by_back_button", exitedByBackButton);
        savedPrefs.putBoolean("exited_with_config_change", configChangeOnLastExit);
        savedPrefs.putInt("timer_seconds", timerSeconds);
        savedPrefs.putBoolean("gps_found", gpsFound);
        savedPrefs.putFloat("gps_longitude", (float) longitude);
        savedPrefs.putFloat("gps_latitude", (float) latitude);

        // commit writes synchronously, so the values are on disk before the lifecycle callback
        // returns.
        savedPrefs.commit();
    }

    private boolean checkGPSPermissions() {
        boolean retVal = true;

        // Clears the provider flags; startGPSsearch sets them again when it runs.
        gpsEnabled = false;
        networkProviderEnabled = false;
        locationEnabled = false;

        int hasGPSPermissions = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasGPSPermissions != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, POLARISVIEW_PERMISSIONS_GPS_REQUEST);
            retVal = false;
        }

        return retVal;
    }

    private void startGPSsearch() {
        // The guard means only one search runs while a listener exists. Because onPause drops the
        // listener, each resume with permission and license registers a new listener and starts a
        // new timer.
        if (gpsLocListener == null && gpsHasPermission) {
            gpsLocListener = new gpsListener();

            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (gpsEnabled) {
                // A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the
                // provider produces.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocListener);
                locationEnabled = true;
            }
            // With GPS off the search goes on through the network provider, which
            // updateActivityText asks for on the next tick.
            else if (networkProviderEnabled)
                locationEnabled = true;

            // Same fresh-start rule as the about dialog. Coordinates, counter and found state are
            // cleared, and the listener is reset. After a configuration change the values restored
            // from preferences are kept, so the counter keeps running from where it was.
            if (lastExit_fromConfigChange == false && (lastExit_fromBackButton || ranCreate == true)) {
                longitude = 0.0f;
                latitude = 0.0f;
                timerSeconds = 0;
                gpsFound = false;
                gpsSearchTimedOut = false;
                gpsLocListener.resetGPS();
            }

            // Cleared so that later resumes of this same instance count as fresh only after a
            // back-button exit.
            ranCreate = false;
            initApp();
        }
    }

    private void initApp() {
        // Must run before the first tick, 500 ms after startTimer, because updateActivity reads
        // this checkbox on every tick.
        nightModeActiveBox = (CheckBox) findViewById(R.id.checkBoxNightMode);
        startTimer();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean closeApp = true;

        switch (requestCode) {
            case POLARISVIEW_PERMISSIONS_LOCATION_REQUEST: {
                // Only the first result is checked, since each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gpsHasPermission = true;
                }
            }
            break;

            case POLARISVIEW_PERMISSIONS_GPS_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    gpsHasPermission = true;
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs for every request code, including those passed to super. When permission is still
        // missing it shows an error dialog whose button ends the process.
        if (gpsHasPermission == false)
            showErrorDialog(getString(R.string.NoPermissionMsg), closeApp);
    }

    public void updateActivity() {
        // Closes the about box once the counter reaches 3. killedAboutDialog makes this happen
        // only once per created instance, since onCreate clears it.
        if (killedAboutDialog == false && timerSeconds >= 3) {
            killAboutDialog();
            killedAboutDialog = true;
        }

        if (gpsHasPermission) {
            if (gpsLocListener != null) {
                // The counter advances only while a listener is registered. Coordinates are read
                // through static getters on gpsListener, not through the instance.
                timerSeconds++;
                longitude = gpsListener.getLongitude();
                latitude = gpsListener.getLatitude();
            }
        }
        // The sidereal angle comes from the current J2000 day number and the current longitude, so
        // it changes as the fix changes.
        j2000day = astro.getJ2000day();
        locSiderealAng = astro.getLocalSiderealTime(j2000day, longitude);

        // While there is no fix, updateActivityText replaces this sidereal string with a
        // placeholder before it is shown.
        locSideRealTime = astro.getLocalSiderealTimeHMS();
        localTime = astro.getLocalTime(use12HrFormat);

        // Views are looked up again on each tick, not cached in fields.
        TextView sideRealLabel = (TextView) findViewById(R.id.textLSRTLabel);
        TextView sideRealText = (TextView) findViewById(R.id.textViewLSRT);
        TextView localTimeLabel = (TextView) findViewById(R.id.textLocTimeLabel);
        TextView localTimeText = (TextView) findViewById(R.id.textViewLocTime);
        TextView longitudeLabel = (TextView) findViewById(R.id.textLONGLabel);
        TextView longitudeText = (TextView) findViewById(R.id.textViewLongitude);
        TextView latitudeLabel = (TextView) findViewById(R.id.textLATLabel);
        TextView latitudeText = (TextView) findViewById(R.id.textViewLatitude);
        TextView textCountTxt = (TextView) findViewById(R.id.textViewCount);
        TextView textGPSstatus = (TextView) findViewById(R.id.textViewStatus);
        TextView textGMTOffsetTxt = (TextView) findViewById(R.id.textViewGMTofs);
        TextView textDST = (TextView) findViewById(R.id.textViewDST);
        TextView textCopyright = (TextView) findViewById(R.id.textcopyright);
        TextView appTitle = (TextView) findViewById(R.id.textHeader);

        // Night mode follows the checkbox and is re-read on every tick, so a change shows within a
        // second.
        if (nightModeActiveBox.isChecked())
            nightModeActive = true;
        else
            nightModeActive = false;

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.mySRT_view_layout);
        ScrollView view = (ScrollView) findViewById(R.id.mySRT_scroll_view);

        if (nightModeActive) {
            appTitle.setTextColor(ContextCompat.getColor(this, R.color.colorCopyright));
            sideRealLabel.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            sideRealText.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            localTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            localTimeText.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            longitudeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            longitudeText.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            latitudeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            latitudeText.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            textCountTxt.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            textGPSstatus.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            textGMTOffsetTxt.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            textDST.setTextColor(ContextCompat.getColor(this, R.color.colorNightText));
            textCopyright.setTextColor(ContextCompat.getColor(this, R.color.colorCopyright));

        } else {
            appTitle.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            sideRealLabel.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            sideRealText.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            localTimeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            localTimeText.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            longitudeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            longitudeText.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            latitudeLabel.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            latitudeText.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            textCountTxt.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            textGPSstatus.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            textGMTOffsetTxt.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            textDST.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
            textCopyright.setTextColor(ContextCompat.getColor(this, R.color.colorDayText));
        }
        updateActivityText();
    }

    private void updateActivityText() {
        String tmpStr = "";
        TextView sideRealText = (TextView) findViewById(R.id.textViewLSRT);
        TextView localTimeText = (TextView) findViewById(R.id.textViewLocTime);
        TextView longitudeText = (TextView) findViewById(R.id.textViewLongitude);
        TextView latitudeText = (TextView) findViewById(R.id.textViewLatitude);
        TextView textCountTxt = (TextView) findViewById(R.id.textViewCount);
        TextView textGPSstatus = (TextView) findViewById(R.id.textViewStatus);

        longitudeStr = parseAngle(longitude);
        latitudeStr = parseAngle(latitude);

        TextView textGMTOffsetTxt = (TextView) findViewById(R.id.textViewGMTofs);
        TextView textDST = (TextView) findViewById(R.id.textViewDST);

        // Formats the search counter as m:ss with a zero-padded seconds field. For example, 65
        // gives min 1 and sec 5, so "1:05"; 75 gives "1:15".
        if (gpsFound == false) {
            int min = timerSeconds / 60;
            int sec = timerSeconds % 60;
            String ssec = "";
            if (sec < 10)
                ssec = "0" + String.valueOf(sec);
            else {
                ssec = String.valueOf(sec);
            }
            counterStr = String.valueOf(min) + ":" + ssec;

            // Hides the sidereal time behind a placeholder until a fix exists, because it depends
            // on the longitude.
            locSideRealTime = getString(R.string.time);
        } else
            counterStr = "";

        if (locationEnabled && gpsHasPermission) {
            // When the GPS provider is off, the right-hand test is true and network updates are
            // requested again on every tick. When GPS is on, the request happens once, as the
            // counter first reaches GPS_TIMEOUT without a fix, because gpsSearchTimedOut then
            // stays true.
            if (((gpsSearchTimedOut == false && gpsFound == false && timerSeconds >= GPS_TIMEOUT) || (!gpsEnabled))) {
                gpsSearchTimedOut = true;
                if (networkProviderEnabled && gpsHasPermission) {
                    if (gpsLocListener != null && locationManager != null)
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, gpsLocListener);
                }
            }
        } else {  // no permissions granted by user yet and/or location provider is disabled
            gpsStatusStr = getString(R.string.locationDisabled);
        }

        if (gpsLocListener != null && locationManager != null && locationEnabled && gpsHasPermission) {
            // The listener's own found state decides the status. Once it reports a fix, gpsFound
            // stays true, the counter text empties and the search message is cleared.
            if (gpsLocListener.gpsFound()) {
                gpsStatusStr = "";
                gpsFound = true;
            } else {
                gpsStatusStr = getString(R.string.gpsSearching);
            }
        }
        sideRealText.setText(locSideRealTime);
        localTimeText.setText(localTime);
        // A positive offset gets an explicit plus sign. For example, 2 gives "GMT +2", -5 gives
        // "GMT -5" and 0 gives "GMT 0".
        int gmt = astro.getGMTOffset();
        tmpStr = "GMT ";
        if (gmt > 0) tmpStr += "+";
        tmpStr += String.valueOf(gmt);

        tmpStr += "      GMT ";
        tmpStr += astro.getGMTString();
        textGMTOffsetTxt.setText(tmpStr);

        if (astro.isDaylightSavings())
            tmpStr = "DST";
        else
            tmpStr = "...";
        textDST.setText(tmpStr);

        // Toggled by onClickCoords. Decimal degrees are cut to 5 places by roundDouble; otherwise
        // the degree-minute-second strings from parseAngle are shown.
        if (showDecimalCoords) {
            tmpStr = String.valueOf(roundDouble(longitude, 5)) + "\u00b0";
            longitudeText.setText(tmpStr);

            tmpStr = String.valueOf(roundDouble(latitude, 5)) + "\u00b0";
            latitudeText.setText(tmpStr);

        } else {
            longitudeText.setText(longitudeStr);
            latitudeText.setText(latitudeStr);
        }
        textCountTxt.setText(counterStr);
        textGPSstatus.setText(gpsStatusStr);
    }

    /*************************************** ABOUT DIALOG *********************************************************/
    public void showAboutDialog() {
        final Dialog aboutBox = new Dialog(MainActivity.this);

        aboutBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        aboutBox.setContentView(R.layout.about_dialog);

        Button OKButton = (Button) aboutBox.findViewById(R.id.buttonOK);

        // Kept in a field so killAboutDialog can close the box from a timer tick. The OK button
        // clears the field after a manual close.
        aboutBoxDlg = aboutBox;
        OKButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                aboutBoxDlg = null;
                aboutBox.dismiss();
            }
        });
        aboutBox.show();
    }

    public void killAboutDialog() {
        if (aboutBoxDlg != null)
            aboutBoxDlg.dismiss();
    }

    /***************************************** LICENSE DIALOG **********************************************************/
    public void showLicenseDialog() {
        final Dialog licensebox = new Dialog(MainActivity.this);

        licensebox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        licensebox.setContentView(R.layout.license_dialog);

        Button AcceptButton = (Button) licensebox.findViewById(R.id.buttonAccept);
        Button DeclineButton = (Button) licensebox.findViewById(R.id.buttonDecline);
        AcceptButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The accepted flag and the current version are written to preferences by
                // saveStateForReuse when this instance pauses.
                licenseAccepted = true;
                timerSeconds = 0;
                licensebox.dismiss();
                // Builds the app's own launch intent, then finishes this instance and starts a new
                // one. The app therefore comes back through onCreate with the license accepted and
                // the counter at 0.
                Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartAfterLicenseAccept = true;
                finish();
                startActivity(i);
                initApp();
            }
        });

        DeclineButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Declining ends the whole process with status 1, not just this activity.
                System.exit(1);
            }
        });
        licensebox.show();
    }

    /************************************ ERROR DIALOG ***************************************/
    public void showErrorDialog(String message, boolean closeApp) {
        final boolean closeTheApp = closeApp;
        final Dialog errBox = new Dialog(MainActivity.this);

        errBox.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errBox.setContentView(R.layout.error_dialog);

        TextView txvw = (TextView) errBox.findViewById(R.id.textErrMessage);
        txvw.setText(message);

        Button OKButton = (Button) errBox.findViewById(R.id.buttonOK);
        // With closeApp set, the button is relabelled and ends the process when pressed; otherwise
        // it only dismisses the dialog.
        if (closeTheApp)
            OKButton.setText(R.string.closeApp);
        OKButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (closeTheApp)
                    System.exit(1);
                errBox.dismiss();
            }
        });
        errBox.show();
    }

    /**************************************************** GENERIC ALERT DIALOG **********************************************************/
    public void showGenericAlertDialog(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);

        alertDialogBuilder.setTitle(R.string.appTitle);
        alertDialogBuilder.setMessage(message);

        final AlertDialog msgBox = alertDialogBuilder.create();
        // A single neutral OK button, which only dismisses the dialog.
        msgBox.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        msgBox.show();
    }

    /*************************************** TIMER ************************************/
    // TIMER METHODS
    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
        // First tick after 500 ms, then one every 1000 ms, so timerSeconds counts roughly in
        // seconds.
        timer.schedule(timerTask, 500, 1000);
    }

    /************************************ STOP TIMER *************/
    public void stoptimertask() {
        if (timer != null) {
            // A cancelled Timer cannot be scheduled again, so the reference is dropped and
            // startTimer builds a new one.
            timer.cancel();
            timer = null;
        }
    }

    /************************************ INITIALIZE TIMER TASK *************/
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
                // Moves each tick from the Timer thread onto the UI thread through the handler
                // before updateActivity touches the views.
                timerHandler.post(new Runnable() {
                    public void run() {
                        updateActivity();
                    }
                });
            }
        };
    }

    /************************************ Angle Parsing *************/
    public String parseAngle(double angle) {
        boolean signSet = false;
        double x = angle;
        if (x < 0) {
            signSet = true;
            x = Math.abs(x);
        }
        // Degrees, minutes and seconds are truncated, not rounded, and the sign is applied only to
        // the degrees. For example, -12.5125 gives "-12°  30 '  44 \"", as floating point leaves the
        // seconds just under 45.
        int degrees = (int) x;
        // Minutes come from the fractional degrees times 60, and seconds from what is left of that
        // product times 60.
        int min = (int) ((x - degrees) * 60);
        int sec = (int) (((x - degrees) * 60 - min) * 60);

        String s = "";
        if (signSet)
            s = "-" + String.valueOf(degrees) + "\u00b0  ";
        else
            s = String.valueOf(degrees) + "\u00b0  ";
        s += String.valueOf(min) + " '  ";
        s += String.valueOf(sec) + " \"";

        return s;
    }

    public void onClickTime(View v) {
        // Takes effect on the next tick, because updateActivity rebuilds the local time string
        // each second.
        use12HrFormat = !use12HrFormat;
    }

    public void onClickCoords(View v) {
        // Takes effect on the next tick, when updateActivityText picks the coordinate format.
        showDecimalCoords = !showDecimalCoords;
    }

    public double roundDouble(double d, int prec) {
        // Cuts toward zero rather than rounding. For example, 12.3456789 with prec 5 gives
        // 1234567.89, cast to 1234567, so 12.34567; -1.234567 gives -1.23456. The scaled value
        // must fit in an int, so with prec 5 the magnitude must stay below about 21474.83, which
        // coordinates do.
        int tmp = (int) (Math.pow(10, prec) * d);
        return tmp / Math.pow(10, prec);
    }
}
