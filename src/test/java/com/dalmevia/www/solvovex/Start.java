/*
 * Runs MainActivity as a scripted session from the command line and prints every visible text view
 * and open dialog after each step. System properties choose the path. "permission=deny" refuses
 * location, and "license=decline" presses Decline. "latitude" and "longitude" feed a GPS fix every
 * second for "seconds" seconds, and "tap" lists view ids to click afterwards. The activity's own
 * timer keeps running, so each step waits a real second and then drains the main looper.
 */
package com.dalmevia.www.solvovex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): Robolectric plays the phone, this plays the phone's system and its
 * user, and prints what the screen shows after each step. Not a test: no assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Switches Robolectric off its preinstrumented jars before JUnitCore runs the single test.
        // The exit status is 0 only when it passed.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Test
    public void run() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        print("started");

        // Permission is granted unless the property is exactly "deny".
        boolean grant = !"deny".equals(System.getProperty("permission"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // There is no request when permission is already held, and then this step is skipped.
        if (request != null) {
            // The shadow grant comes before the callback so the check made on resume sees the
            // permission.
            if (grant)
                shadowOf(app).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            controller.pause().resume();
            print(grant ? "permission granted" : "permission refused");
            // The refusal leaves an error dialog, closed here with its OK button.
            if (!grant)
                click(R.id.buttonOK);
        }

        boolean decline = "decline".equals(System.getProperty("license"));
        // Any dialog still open at this point is taken to be the license dialog.
        if (showing() != null) {
            click(decline ? R.id.buttonDecline : R.id.buttonAccept);
            // The app finished itself and asked for its launch intent: the phone brings it up anew.
            ActivityController<MainActivity> finished = controller.pause();
            controller = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
            finished.stop().destroy();
            activity = controller.get();
            print("license accepted, app restarted");
        }

        String latitude = System.getProperty("latitude", ""), longitude = System.getProperty("longitude", "");
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Defaults to five seconds. A non-integer value throws NumberFormatException.
        int seconds = Integer.parseInt(System.getProperty("seconds", "5"));
        for (int second = 1; second <= seconds; second++) {
            if (!latitude.isEmpty() && !longitude.isEmpty()) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(latitude));
                fix.setLongitude(Double.parseDouble(longitude));
                // Each fix is stamped with the current time, so every second delivers a new
                // reading.
                fix.setTime(System.currentTimeMillis());
                shadowOf(locationManager).simulateLocation(fix);
            }
            tick();
            print("after " + second + " s");
        }

        for (String name : System.getProperty("tap", "").split(",")) {
            if (name.isEmpty())
                continue;
            // Names are resolved as view ids in the app's package, so "textViewLocTime" clicks
            // that view.
            activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
            tick();
            print("tapped " + name);
        }
    }

    /**
     * The real sleep lets wall-clock values and the running timer move on. Idling then runs
     * everything the main looper has queued.
     */
    private void tick() throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first dialog ever shown that is still open, or null if none is.
     */
    private Dialog showing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                return dialog;
        return null;
    }

    private void click(int buttonId) {
        System.out.println("-- clicking " + app.getResources().getResourceEntryName(buttonId));
        showing().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void print(String step) {
        System.out.println("== " + step);
        printViews(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) {
                System.out.println("  [dialog]");
                printViews(dialog.getWindow().getDecorView(), "  ");
            }
    }

    /**
     * Walks the view tree depth-first. Text views, which include buttons and checkboxes, print
     * their id name or class name, quoted text and RGB colour with the alpha masked off. Groups
     * recurse, and other views are skipped.
     */
    private void printViews(View view, String indent) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Views without an id have a negative id, so their class name is printed instead.
            String name = view.getId() > 0 ? app.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
            System.out.printf("%s  %-18s %-28s #%06X%s%n", indent, name, "\"" + text.getText() + "\"",
                    text.getCurrentTextColor() & 0xFFFFFF,
                    view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [checked]" : " [unchecked]") : "");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
