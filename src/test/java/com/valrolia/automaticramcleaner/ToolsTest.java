/*
 * Robolectric tests for the main screen's tools: the RAM information screen, the flashlight,
 * battery saver settings and sharing the app's own APK. Each test starts MainActivity, uses
 * Device.tool to trigger a tool by its grid index, and checks the intent, toast, permission
 * request or camera state that follows. setUp fixes the reported memory and makes AsyncTask work
 * run inline, so each test's assertions run after the results are in place.
 */
package com.valrolia.automaticramcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.valrolia.automaticramcleaner.ram.InfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void setUp() {
        // Total 4000 MB with 1000 MB free gives the figures asserted below: 4000 − 1000 = 3000 MB
        // used, and 3000 / 4000 = 75%.
        Device.memory(4000, 1000);
        // Runs each AsyncTask on the calling thread, so background work finishes before the test
        // moves on.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void ramInformationOpensFromMenuAndGridAndShowsTheFigures() {
        MainActivity activity = MainActivityTest.start(null);
        shadowOf(activity).clickMenuItem(R.id.action_information);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Grid entry 1 must start the same screen as the menu item, and its intent is then used to
        // build InfoActivity.
        Device.tool(activity, 1);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());

        InfoActivity screen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertEquals("Total RAM: 4000 MB\nUsed RAM: 3000 MB\nFree RAM: 1000 MB\nUsed: 75%",
                ((TextView) screen.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void flashlightAsksForTheCameraNeedsAFlashAndToggles() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Device.idle();

        // Without the camera permission, the first tap only requests it.
        Device.tool(activity, 3);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the permission granted but no flash feature reported, a toast is shown instead.
        Device.tool(activity, 3);
        assertEquals("Sorry! No Flashlight Found", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Once the flash feature exists, taps toggle between torch mode with the preview running
        // and flash off with the preview stopped.
        Device.tool(activity, 3);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.camera.getParameters().getFlashMode());
        assertTrue(shadowOf(activity.camera).isPreviewing());
        Device.tool(activity, 3);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, activity.camera.getParameters().getFlashMode());
        assertFalse(shadowOf(activity.camera).isPreviewing());
        // Kept in a local so its release can still be checked after the activity is destroyed.
        Camera camera = activity.camera;
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void batterySaverOpensItsSettings() {
        MainActivity activity = MainActivityTest.start(null);
        Device.tool(activity, 4);
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void shareOffersTheAppsOwnApk() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        MainActivity activity = MainActivityTest.start(null);
        // Points the app's package at a real temporary file, so the shared stream can be compared
        // with that file's URI.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.sourceDir = apk.getPath();

        Device.tool(activity, 5);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(apk), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
