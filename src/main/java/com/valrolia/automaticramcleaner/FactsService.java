/*
 * Background service that, on a one-second tick handled on the main thread, decides when to run
 * the Ng task. It keeps the last run time under "lastshown" in the "settings" preferences; the
 * first tick only records the current time, and later ticks wait until interval seconds have
 * passed. When due and a network is up, Ng runs if the "facts" setting is on, then the time is
 * stored again and the interval reloaded. The static context field exposes the running instance.
 */
package com.valrolia.automaticramcleaner;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.valrolia.automaticramcleaner.facts.Ng;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class FactsService extends Service {

    Timer timer;
    SharedPreferences preferences;
    /**
     * Seconds; 10 * 60 gives a default of 600 s. interval starts from it and is replaced after
     * each due tick.
     */
    public long factInterval = 10 * 60;
    long interval = factInterval;
    public static FactsService context;

    @Override
    public void onCreate() {

        super.onCreate();

        context = this;
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            // Built in onCreate on the main thread, so the ticks posted from the Timer thread are
            // handled there.
            Handler handler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);

                    long lastshown = preferences.getLong("lastshown", 0);
                    if (lastshown == 0) {
                        preferences.edit().putLong("lastshown", Calendar.getInstance().getTimeInMillis()).commit();
                        return;
                    }

                    long elapsed = Calendar.getInstance().getTimeInMillis() - lastshown;
                    Log.e("Count", "" + elapsed);
                    // interval is in seconds and elapsed in ms; with the default 600 the check
                    // passes once 600000 ms have gone by.
                    if (elapsed >= interval * 1000) {

                        // Returning here leaves lastshown unchanged, so every following tick
                        // retries until a network appears.
                        if (!Extra.isNetworkAvailable(FactsService.this))
                            return;

                        if (preferences.getBoolean("facts", false)) {
                            new Ng(FactsService.this).execute();
                        }

                        // Stored whether or not facts are on, so the wait restarts either way.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("lastshown", Calendar.getInstance().getTimeInMillis());
                        editor.commit();

                        try {
                            // The interval is read from a different preferences file than
                            // "lastshown" and is reread only after an interval elapses. A missing
                            // or non-numeric value falls back to factInterval.
                            SharedPreferences prefs = getSharedPreferences("facts", MODE_PRIVATE);
                            String storedInterval = prefs.getString("interval", null);
                            interval = Long.parseLong(storedInterval);
                        } catch (Exception e) {
                            interval = factInterval;
                        }
                    }
                }
            };

            @Override
            public void run() {

                handler.sendEmptyMessage(0);
            }
        }, 0, 1000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Supports starting only; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the one-second tick so no more messages are posted after the service ends.
            timer.cancel();
        } catch (Exception e) {
        }
    }
}
