/*
 * Robolectric tests of the app's background parts: the Se service's usage, automatic-clearing and
 * high-usage notifications, FactsService posting a fact, and MyAdmin's siren on failed unlocks.
 * Each test sets memory figures through Device, starts a service with a ServiceController and
 * waits on the main looper with Device.waitFor, because Se's ticks come from other threads.
 * Settings are written to the same "settings" preferences the app reads. The notification ids
 * checked are 0 for usage, 1 for automatic clearing, 2 for facts and 10 for the high-usage alert.
 */
package com.valrolia.automaticramcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.valrolia.automaticramcleaner.tools.MyAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private SharedPreferences settings;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // AsyncTask work runs on the calling thread, so tasks such as Ng finish before the next
        // assertion instead of waiting in a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Same file name and mode the app reads its settings from, so edits here change what the
        // services do.
        settings = Device.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
        notifications = shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String title(Notification notification) {
        // Throws NullPointerException if the notification has no title.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void usageNotificationShowsUsedOfTotalOpensBoostAndGoesWithTheService() throws Exception {
        // 4000 MB total with 1000 MB free gives 3000 MB used, which is 75%; the title and progress
        // checked below follow from these numbers.
        Device.memory(4000, 1000);
        ServiceController<Se> service = Robolectric.buildService(Se.class).create();
        // Se posts from its timer thread, so the notification exists only after a tick; waitFor
        // idles the looper until then.
        Device.waitFor(() -> notifications.getNotification(0) != null);

        Notification notification = notifications.getNotification(0);
        assertEquals("3000MB / 4000MB", title(notification));
        assertEquals("Click to Boost", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(75, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // Green is expected at 75%; the next test shows red from 90%.
        assertEquals(Device.app().getColor(android.R.color.holo_green_dark), notification.color);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A boost extra of 1 makes MainActivity ask before cleaning, as
        // boostFromTheNotificationAsksFirst in MainActivityTest checks.
        assertEquals(1, tap.getIntExtra("boost", 0));

        // Destroying the service must cancel notification 0 at once.
        service.destroy();
        assertNull(notifications.getNotification(0));
        // No later tick brings it back.
        Thread.sleep(2500);
        // Idling after the wait runs any tick that was posted in the meantime.
        Device.idle();
        assertNull(notifications.getNotification(0));
    }

    @Test
    public void usageNotificationTurnsRedFromNinetyPercent() throws Exception {
        // 400 MB free of 4000 is 3600 MB used, exactly 90%, the lowest usage that must show red.
        Device.memory(4000, 400);
        ServiceController<Se> service = Robolectric.buildService(Se.class).create();
        Device.waitFor(() -> notifications.getNotification(0) != null);
        assertEquals(Device.app().getColor(android.R.color.holo_red_dark), notifications.getNotification(0).color);
        service.destroy();
    }

    @Test
    public void automaticClearingCleansAboveTheThresholdAndNotifiesAtMostOnceInFiveMinutes() throws Exception {
        Device.memory(4000, 1000);
        // One non-system app gives the cleaner something to kill.
        Device.install("com.example.user", false);
        // A clear_position of 2000 MB is below the 3000 MB in use, so Se must clean.
        settings.edit().putBoolean("automatic", true).putInt("clear_position", 2000).putBoolean("notification", false).commit();
        SharedPreferences shown = Device.app().getSharedPreferences("notification", Context.MODE_PRIVATE);
        // The last automatic notification is dated one minute ago, inside the five-minute window,
        // so this run must clean without posting notification 1.
        shown.edit().putLong("automatic_notification_display_time", System.currentTimeMillis() - 60 * 1000).commit();

        ServiceController<Se> service = Robolectric.buildService(Se.class).create();
        // Waits until the shadow ActivityManager records a killed package.
        Device.waitFor(() -> Device.killed() != null);
        Device.idle();
        assertEquals("com.example.user", Device.killed());
        assertNull(notifications.getNotification(1));
        service.destroy();

        // Six minutes ago is outside the window, so the next run may post notification 1.
        shown.edit().putLong("automatic_notification_display_time", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        service = Robolectric.buildService(Se.class).create();
        Device.waitFor(() -> notifications.getNotification(1) != null);
        assertEquals("Automatic RAM Clearance", title(notifications.getNotification(1)));
        // The memory figures stay at 1000 MB free after the kill, so the freed amount comes out as
        // 0MB.
        assertEquals("Cleared 0MB", notifications.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.destroy();
    }

    @Test
    public void highUsageAlertComesOnThe3000thTickAndGoesWhenUsageFalls() throws Exception {
        // 800 MB free of 4000 is 80% used, the figure in the alert's title.
        Device.memory(4000, 800);
        ServiceController<Se> service = Robolectric.buildService(Se.class);
        // Setting count before create makes the first tick the 3000th, so the alert comes without
        // waiting for thousands of real ticks.
        service.get().count = 2999;
        service.create();
        Device.waitFor(() -> notifications.getNotification(10) != null);
        assertEquals("80% of your RAM is Used", title(notifications.getNotification(10)));

        // 2000 MB free drops usage to 50%, and a later tick must cancel the alert.
        Device.memory(4000, 2000);
        Device.waitFor(() -> notifications.getNotification(10) == null);
        service.destroy();
    }

    @Test
    public void factsServicePostsAFactOnceTheIntervalHasPassed() throws Exception {
        // lastshown 601 seconds ago is just past a ten-minute interval, so the service should post
        // at once.
        settings.edit().putBoolean("facts", true).putLong("lastshown", System.currentTimeMillis() - 601 * 1000).commit();
        ServiceController<FactsService> service = Robolectric.buildService(FactsService.class).create();
        Device.waitFor(() -> notifications.getNotification(2) != null);

        String fact = notifications.getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(Arrays.asList(Device.app().getResources().getStringArray(R.array.facts)).contains(fact));
        // After posting, the service must store a new lastshown, here within ten seconds of now.
        assertTrue(System.currentTimeMillis() - settings.getLong("lastshown", 0) < 10 * 1000);
        service.destroy();
    }

    @Test
    public void failedUnlockPlaysTheSirenOnlyWithTheAlarmOnAndUnlockStopsIt() {
        // Registers the siren's resource URI with the shadow MediaPlayer so the player MyAdmin
        // creates can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + Device.app().getPackageName() + "/" + R.raw.siren),
                new ShadowMediaPlayer.MediaInfo());
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is captured so the test can inspect the one MyAdmin made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MyAdmin admin = new MyAdmin();

        // The alarm setting is not yet on, so a failed unlock must create no player.
        admin.onReceive(Device.app(), new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        assertTrue(players.isEmpty());

        settings.edit().putBoolean("alarm", true).commit();
        admin.onReceive(Device.app(), new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
        MediaPlayer siren = players.get(players.size() - 1);
        assertTrue(siren.isPlaying() && siren.isLooping());
        AudioManager audio = (AudioManager) Device.app().getSystemService(Context.AUDIO_SERVICE);
        // Besides looping, the siren raises the music stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A successful unlock must stop the last created player.
        admin.onReceive(Device.app(), new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
        assertFalse(siren.isPlaying());
    }
}
