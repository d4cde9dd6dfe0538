/*
 * Sets what the device reports to the app under Robolectric: memory figures through the shadow
 * ActivityManager and installed packages through the shadow PackageManager. It also reads back the
 * last killed package, runs the main looper, and finds the latest dialog, its title and
 * MainActivity's grid tools, so tests can drive the screens.
 */
package com.valrolia.automaticramcleaner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** What a device supplies in the tests (memory figures, installed apps), and waiting on the main looper. */
final class Device {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void memory(long totalMb, long freeMb) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1048576 bytes per MB, so memory(4000, 1000) reports 4,194,304,000 bytes in total.
        memory.totalMem = totalMb * 1048576L;
        memory.availMem = freeMb * 1048576L;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    static String killed() {
        // The shadow keeps the package passed to the last killBackgroundProcesses call; null means
        // nothing has been killed.
        return shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    static PackageInfo install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.5";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // loadLabel returns nonLocalizedLabel when it is set, so AppInfo names this app "App "
        // plus its package name.
        info.applicationInfo.nonLocalizedLabel = "App " + packageName;
        // With system true the app carries FLAG_SYSTEM, which AppInfo.getAll filters out.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app().getPackageManager()).installPackage(info);
        return info;
    }

    /** Runs the main looper until done holds; timer ticks come from other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Eight-second limit; each round idles the looper, checks the condition, then sleeps 20 ms
        // so other threads can post.
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test with "timed out" once the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Null when no dialog has been shown; otherwise the latest one, cast to the support
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        // alertTitle is the title view inside the support AlertDialog's layout.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /** Taps the main screen's grid tool at the position. */
    static void tool(MainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // getChildAt counts only children that are laid out, so the position must be on screen; 0
        // is Settings.
        grid.getChildAt(position).performClick();
    }
}
