/*
 * A started service that, every two seconds, posts a message to a Handler created in onCreate, so
 * each tick runs on the thread that created the service. Each tick refreshes an ongoing RAM
 * notification (id 0) when "notification" is on, may run Cr when automatic clearing is on and
 * usage passes the saved threshold, and shows or cancels a high-priority usage alert (id 10). The
 * service exposes itself through the static context field.
 */
package com.valrolia.automaticramcleaner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.util.Timer;
import java.util.TimerTask;

public class Se extends Service {
    SharedPreferences preferences;

    /**
     * Set in onCreate; the tick and notifyPercent use it to reach NotificationManager.
     */
    public static Se context;
    Timer timer;

    public Se() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        context = this;
        timer = new Timer();
        // No initial delay and a 2000 ms period, so the first tick posts right away.
        timer.scheduleAtFixedRate(new TimerTask() {
            Handler handler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);
                    if (preferences.getBoolean("notification", true)) {
                        notifyRam();
                    }
                    checkAutoClear();
                    // count rises on every tick, whatever the usage. 3000 ticks at 2 s each is
                    // 6000 s, so the alert can fire at most once every 100 minutes, and only if
                    // that exact tick is above 75%.
                    count++;
                    int percent = Extra.usedRamMemoryPercent(Se.this);
                    // The alert shows only when usage is above 75% and automatic clearing is off.
                    // Otherwise id 10 is cancelled, so a stale alert disappears once usage drops
                    // or automatic clearing is turned on.
                    if (percent > 75 && !preferences.getBoolean("automatic", false)) {
                        if (count % 3000 == 0) {
                            notifyPercent(percent);
                        }
                    } else {
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.cancel(10);
                    }
                }
            };

            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 0, 2000);
    }

    int count = 0;

    /**
     * On O and later the notification needs its channel to exist; calling
     * createNotificationChannel again with the same id is allowed.
     */
    private void notifyPercent(int percent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("RAM Exceed", "RAM Exceed",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Small alert if the RAM memory goes beyond 75%");
            manager.createNotificationChannel(channel);
        }

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code is taken from the current time cast to int, so each alert gets its own
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);

        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one created above.
            notificationBuilder = new Notification.Builder(context, "RAM Exceed");
        } else {
            notificationBuilder = new Notification.Builder(context);
        }
        notificationBuilder.setContentTitle(percent + "% of your RAM is Used");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }
        notificationBuilder.setContentText("Click Here to Clear");
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setSmallIcon(R.drawable.memory);
        notificationBuilder.setContentIntent(pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            notificationBuilder.setGroup("com.vaigaiclaas.notifications");
        }
        notificationBuilder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = notificationBuilder.build();
        } else {
            // Before JELLY_BEAN, build() is not available, so the older getNotification is used.
            notification = notificationBuilder.getNotification();
        }
        // Tapping the alert dismisses it; id 10 is the same id the tick cancels.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        manager.notify(10, notification);
    }

    /**
     * clear_position is the seek-bar value from SettingsActivity, compared with used memory; 0
     * means no threshold has been saved. For example, with 3000 total the bar runs from 2000 to
     * 3000. If it is set to 2500, Cr runs on every tick, every 2 s, while used memory is above
     * 2500.
     */
    private void checkAutoClear() {
        int clear = preferences.getInt("clear_position", 0);
        if (clear == 0) {
            return;
        }
        if (preferences.getBoolean("automatic", false)) {
            if (Extra.usedRamMemorySize(this) > clear) {
                new Cr(this).execute();
            }
        }

    }

    /**
     * Rebuilt and posted with id 0 on every tick, so the same notification updates in place. The
     * boost=1 extra makes MainActivity ask to boost.
     */
    private void notifyRam() {
        long used = Extra.usedRamMemorySize(this);
        long total = Extra.totalRamMemorySize(this);
        String contentTitle = used + "MB / " + total + "MB";
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("boost", 1);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "RAM")
                .setSmallIcon(R.drawable.memory)
                .setContentTitle(contentTitle)
                .setContentText("Click to Boost")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setProgress(100, Extra.usedRamMemoryPercent(this), false)
                .setPriority(Notification.PRIORITY_MIN);

        // Green below 90% used, red at 90% or more.
        if (Extra.usedRamMemoryPercent(this) < 90) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getColor(android.R.color.holo_green_dark));
            } else {
                builder.setColor(this.getResources().getColor(android.R.color.holo_green_dark));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setColor(getColor(android.R.color.holo_red_dark));
            } else {
                builder.setColor(this.getResources().getColor(android.R.color.holo_red_dark));
            }
        }

        // The "RAM" channel at minimum importance is created before the notify below, on O and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel("RAM", "RAM Usage", importance);
            channel.setDescription("To show the RAM usage");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        compat.notify(0, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws; the service is only ever started.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        // The usage notification is ongoing and cannot be swiped away, so it is removed when the
        // service dies, and the timer stops so that no later tick posts it again.
        timer.cancel();
        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        compat.cancel(0);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // starts a new timer.
        return START_STICKY;
    }
}
