/*
 * Runs a RAM cleanup off the main thread and reports how much memory it freed. onPreExecute
 * records used memory in MB and, when started from MainActivity, animates the arc gauge and shows
 * a toast. doInBackground asks the system to kill background processes of every installed
 * non-system package except this app. onPostExecute measures used memory again and reports the
 * difference according to the constructor's context: MainActivity gets a gauge update, a dialog
 * and a toast, Se gets a throttled notification, and any other context gets nothing. oldMem and
 * newMem are fields so the before and after values can be compared across the two UI-thread
 * callbacks.
 */
package com.valrolia.automaticramcleaner;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;

import java.util.Calendar;
import java.util.List;

public class Cr extends AsyncTask<Object, Object, Object> {

    /**
     * Decides where results are reported; it is also used from the background thread to reach the
     * package and activity services.
     */
    Context context;
    long oldMem, newMem;

    public Cr(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // get used memory before clean ram
        oldMem = Extra.usedRamMemorySize(context);

        // set arc progres
        if (context instanceof MainActivity) {
            final MainActivity act = (MainActivity) context;
            // Two-value form of setArcProgress: the gauge counts down from the current used
            // percent to 0 and then up to the second value, here 0, so it sweeps to empty while
            // the cleanup runs.
            Extra.setArcProgress(act.arcProgress, Extra.usedRamMemoryPercent(act), 0);
            Extra.print(act, "Optimizing RAM");
        }
    }

    @Override
    protected Object doInBackground(Object... params) {

        PackageManager packageManager = context.getPackageManager();
        // Flags 0 asks for the plain list; each entry's own flags are tested below.
        List<ApplicationInfo> applications = packageManager.getInstalledApplications(0);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        String appPackageName = context.getPackageName();
        for (ApplicationInfo info : applications) {
            // FLAG_SYSTEM has the bit value 1, so this test is true exactly for system apps, which
            // are skipped, as is this app's own package in the next branch.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
            } else if (info.packageName.equals(appPackageName)) {
            } else {
                activityManager.getMemoryInfo(new ActivityManager.MemoryInfo());

                // Acts only on processes the system treats as background and needs the
                // KILL_BACKGROUND_PROCESSES permission.
                activityManager.killBackgroundProcesses(info.packageName);

            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        // get used memory after clean ram
        newMem = Extra.usedRamMemorySize(context);

        // cleared memory
        long cleared = Math.max(0, oldMem - newMem);

        if (context instanceof MainActivity) {

            // set arc progress and show alert
            final MainActivity act = (MainActivity) context;
            // One-value form: the gauge counts up from 0 to the new used percent.
            Extra.setArcProgress(act.arcProgress, Extra.usedRamMemoryPercent(act));
            showAlert(act, cleared);
            Extra.print(act, "Cleared " + cleared + " MB");
        } else if (context instanceof Se) {

            // show notification for cleared memory
            displayNotification(cleared);
        }
    }

    /**
     * Builds a dialog titled with the freed megabytes that hosts the activity's banner ad. Any
     * exception while building or showing it is swallowed, and the caller still shows the toast
     * afterwards.
     */
    private void showAlert(final MainActivity act, long cleared) {

        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Cleared " + cleared + " MB");
            // Wrapper layout that puts 50 px of padding around the ad view.
            LinearLayout adLL = new LinearLayout(context);
            adLL.removeAllViews();
            adLL.setPadding(50, 50, 50, 50);
            adLL.addView(act.adView);
            alertDialog.setView(adLL);
            alertDialog.setPositiveButton("Done", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The interstitial is shown and reloaded only when "rated" is stored as false;
                    // an absent key reads as true, and Rate Us stores true.
                    if (!act.preferences.getBoolean("rated", true)) {
                        act.ad.show();
                        act.ad.loadAd(new AdRequest.Builder().addTestDevice(act.getString(R.string.ad_device_id)).build());
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Rate Us", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + act.getPackageName()));
                    act.startActivity(intent);
                    // commit writes the flag synchronously before the dialog closes.
                    act.preferences.edit().putBoolean("rated", true).commit();
                    dialog.dismiss();
                }
            });
            // With cancel disabled, the dialog closes only through one of its two buttons.
            alertDialog.setCancelable(false);
            AlertDialog alert = alertDialog.create();
            alert.show();

            // reload ads
            act.initAd();
        } catch (Exception e) {

        }
    }

    /**
     * Posts at most one notification per five minutes; the last post time is kept in the
     * "notification" preferences file and checked first.
     */
    private void displayNotification(long cleared) {

        SharedPreferences prefs = context.getSharedPreferences("notification", Context.MODE_PRIVATE);
        long lastNotificationTime = prefs.getLong("automatic_notification_display_time", 0);

        // 5 * 60 * 1000 = 300000 ms; if the last post was 120000 ms ago the method returns without
        // posting or updating the stored time. The first call reads 0, so it passes.
        if ((Calendar.getInstance().getTimeInMillis() - lastNotificationTime) < (5 * 60 * 1000)){
            return;
        }

        // The time is stored before the notification is built, so the five-minute window starts
        // even if posting fails later.
        prefs.edit().putLong("automatic_notification_display_time", Calendar.getInstance().getTimeInMillis()).commit();

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // The channel id given here must equal the one registered below on Android O and later,
        // where notifications are posted only to existing channels.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "RAM Clearance")
                        .setSmallIcon(R.drawable.memory)
                        .setContentTitle("Automatic RAM Clearance")
                        .setContentText("Cleared " + cleared + "MB")
                        .setContentIntent(contentIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        // Context.getColor exists from API 23; older versions use the Resources lookup.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            mBuilder.setColor(context.getColor(android.R.color.holo_blue_dark));
        } else {
            mBuilder.setColor(context.getResources().getColor(android.R.color.holo_blue_dark));
        }
        // Re-creating an existing channel does not add a duplicate, so this runs on every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "RAM Clearance";
            String description = "To show the RAM Clearance Information";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel("RAM Clearance", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        // Fixed id 1 makes each post replace the previous notification instead of stacking.
        NotificationManagerCompat.from(context).notify(1, mBuilder.build());
    }
}
