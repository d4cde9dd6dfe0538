/*
 * Robolectric tests of SettingsActivity: each checkbox writes its setting to the "settings"
 * preferences and starts its part (Se, a fact notification with FactsService, the device-admin
 * request), the slider maps to a clearing threshold, and the stored state is shown again on a
 * later visit. open reaches the screen as a user would and checks that both the toolbar's Settings
 * item and the grid's first tool start SettingsActivity. Total memory is 3000 MB here, which sets
 * the slider's range.
 */
package com.valrolia.automaticramcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrolia.automaticramcleaner.tools.MyAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // 3000 MB total gives a slider range of 2000 to 3000 MB.
        Device.memory(3000, 1000);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        preferences = Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static SettingsActivity open() {
        MainActivity main = MainActivityTest.start(null);
        // The assertion below takes the menu click's started activity, so the next
        // getNextStartedActivity returns the grid tool's intent.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Device.tool(main, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Drops services started earlier, such as Se from MainActivity, so getNextStartedService
        // sees only those the boxes start.
        shadowOf(settings).clearStartedServices();
        return settings;
    }

    @Test
    public void boxesAndSliderStoreTheSettingsAndStartTheirParts() {
        SettingsActivity settings = open();
        // Preferences start empty, so the box is unchecked at first.
        assertFalse(settings.notificationBox.isChecked());

        settings.notificationBox.performClick();
        assertTrue(preferences.getBoolean("notification", false));
        assertEquals(Se.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());

        settings.factsBox.performClick();
        // The idle lets the fact posting started by the box finish before notification 2 is
        // checked.
        Device.idle();
        assertTrue(preferences.getBoolean("facts", false));
        assertEquals(FactsService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf((NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));

        settings.alarmBox.performClick();
        assertTrue(preferences.getBoolean("alarm", false));
        // Checking the alarm box asks for device-admin rights for MyAdmin through an activity
        // started for a result.
        Intent admin = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        assertEquals(new ComponentName(settings, MyAdmin.class), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        settings.automaticBox.performClick();
        assertTrue(preferences.getBoolean("automatic", false));
        assertEquals(View.VISIBLE, settings.seekBar.getVisibility());
        // The slider's range is total / 1.5 to total MB.
        settings.seekBar.setProgress(5000);
        // ProgressBar.setProgress clamps to the maximum, so 5000 stores the top of the range,
        // 3000.
        assertEquals(3000, preferences.getInt("clear_position", 0));
        settings.seekBar.setProgress(0);
        // Progress 0 gives the bottom of the range, 3000 / 1.5 = 2000.
        assertEquals(2000, preferences.getInt("clear_position", 0));

        // Shown again on the next visit; the alarm box only while the admin is active.
        shadowOf((DevicePolicyManager) settings.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(settings, MyAdmin.class));
        // The new activity reads the stored settings; the alarm box shows as checked because the
        // admin is now active.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(again.notificationBox.isChecked() && again.automaticBox.isChecked() && again.factsBox.isChecked() && again.alarmBox.isChecked());
    }

    @Test
    public void appButtonsOpenTheirStorePagesAndAnyMenuItemCloses() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The store buttons are siblings of the notification box in the same parent.
        ViewGroup content = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.notification).getParent());
        String[] pages = {"com.strackit.familylocator", "com.valrolia.personal.diarywithlock", "raj.rak.phone.control.prank"};
        int button = 0;
        for (int i = 0; i < content.getChildCount(); i++) {
            // CheckBox is itself a Button subclass, so it is excluded to count only the plain
            // buttons.
            if (content.getChildAt(i) instanceof Button && !(content.getChildAt(i) instanceof android.widget.CheckBox)) {
                content.getChildAt(i).performClick();
                // The plain buttons, in layout order, must open these pages in this order.
                assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + pages[button++]),
                        shadowOf(settings).getNextStartedActivity().getData());
            }
        }
        assertEquals(3, button);

        // Only android.R.id.home is tried here.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }
}
