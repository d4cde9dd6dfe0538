/*
 * Static helpers shared by the app: a single reusable toast, network and RAM queries in megabytes,
 * an animated arc gauge, and a single looping media player. The static toast, timer, timerTask and
 * mediaPlayer fields hold at most one of each, so print, setArcProgress and playMedia each first
 * stop the one left by the previous call.
 */
package com.valrolia.automaticramcleaner;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.ArcProgress;

import java.util.Timer;
import java.util.TimerTask;

public class Extra {

    private static Toast toast;
    private static Timer timer;
    private static TimerTask timerTask;
    private static MediaPlayer mediaPlayer;

    /**
     * show small hover info as toast
     *
     * @param context
     * @param message
     */
    public static void print(Context context, String message) {
        // Cancels the earlier toast so a new message replaces it instead of queuing behind it.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static long freeRamMemorySize(Context context) {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes; dividing by 1048576 (1024 * 1024) gives whole megabytes, rounded
        // down.
        return mi.availMem / 1048576L;
    }

    public static long usedRamMemorySize(Context context) {

        // Both sizes are truncated megabytes, so the result can differ by one from the exact byte
        // difference.
        return totalRamMemorySize(context) - freeRamMemorySize(context);
    }

    public static int usedRamMemoryPercent(Context context) {

        long totalMem = totalRamMemorySize(context);
        // Dividing by totalMem / 100 keeps the math in long; 4000 MB total and 1000 MB free gives
        // 3000 / 40 = 75. Total must be at least 100 MB for the divisor to be nonzero.
        return (int) ((totalMem - freeRamMemorySize(context)) / (totalMem / 100));
    }

    public static long totalRamMemorySize(Context context) {

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.totalMem / 1048576L;
    }

    /**
     * set up arc progress to progress weel
     *
     * @param arcProgress
     * @param percentUsed
     */
    public static void setArcProgress(final ArcProgress arcProgress, final int... percentUsed) {

        // Stops any animation left from an earlier call; on the first call both fields are null
        // and the exception is ignored.
        try {
            timer.cancel();
            timerTask.cancel();
        } catch (Exception e) {

        }

        // One-element arrays let the anonymous handler change these values, since captured locals
        // must be effectively final. With one argument p the gauge counts up from 0 to p; with
        // two, a and b, it counts down from a to 0 and then up to b.
        int temp[] = {0};
        int max[] = {percentUsed[0]};
        boolean dec[] = {false};
        if (percentUsed.length == 2) {
            temp[0] = percentUsed[0];
            dec[0] = true;
            max[0] = percentUsed[1];
        }

        arcProgress.setProgress(0);

        timer = new Timer();
        timerTask = new TimerTask() {

            // Created while the TimerTask is constructed, so it binds to the looper of the thread
            // calling setArcProgress; Timer-thread ticks are posted here so setProgress runs on
            // that thread.
            Handler handler = new Handler() {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);

                    if (dec[0]) {
                        // Post-decrement shows the value before stepping; from 3 the gauge shows
                        // 3, 2, 1, then the switch below turns to counting up, which shows 0 next.
                        arcProgress.setProgress(temp[0]--);
                    } else {
                        arcProgress.setProgress(temp[0]++);

                        if (temp[0] >= max[0]) {
                            // This cancel() is the TimerTask's, since Handler has none; it ends
                            // the animation once temp reaches the target.
                            cancel();
                            timer.cancel();
                        }
                    }

                    if (temp[0] <= 0) {
                        dec[0] = false;
                    }
                }
            };

            @Override
            public void run() {

                handler.sendEmptyMessage(0);
            }
        };

        // Ticks every 50 ms starting at once, so counting up to 75 takes about 75 ticks, roughly
        // 3.75 seconds.
        timer.scheduleAtFixedRate(timerTask, 0, 50);
    }

    /**
     * used for increase media volume by maximum volume
     *
     * @param context
     */
    public static void increaseMediaVolume(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Flag 0 changes the level without showing the volume UI; any failure is ignored.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        } catch (Exception e) {

        }
    }

    public static void playMedia(Context context, int id) {
        // Only one looping player is kept; the previous one is stopped and released first.
        stopMedia();
        mediaPlayer = MediaPlayer.create(context, id);
        mediaPlayer.start();
        mediaPlayer.setLooping(true);

    }

    public static void stopMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Cleared so a repeated stopMedia call does nothing.
            mediaPlayer = null;
        }
    }
}
