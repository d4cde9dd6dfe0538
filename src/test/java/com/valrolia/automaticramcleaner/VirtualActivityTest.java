/*
 * Robolectric test for VirtualActivity's app list, reached from grid entry 2 of MainActivity. It
 * installs three apps: a user app with an icon, an APK file and a launcher activity; a system app;
 * and a user app without a launcher. It then taps the first app's row and each of the seven
 * options in turn, checking the dialog, intent or shortcut broadcast that each one produces. The
 * helpers find a row by its shown name, open the options dialog and click an option, and search a
 * dialog's views for its list.
 */
package com.valrolia.automaticramcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolia.automaticramcleaner.virtual.VirtualActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VirtualActivityTest {

    /**
     * Installed as a user app with a launcher activity, so every option has something to act on.
     */
    private static final String PACKAGE = "com.example.user";
    /**
     * Installed without a launcher activity, to check that the open and shortcut options do
     * nothing for it.
     */
    private static final String NO_LAUNCHER = "com.example.service";

    @Test
    public void listsUserAppsAndEachOptionActsOnTheTappedApp() throws Exception {
        Device.memory(4000, 1000);
        PackageInfo user = Device.install(PACKAGE, false);
        user.applicationInfo.icon = 1;
        // The icon is an AdaptiveIconDrawable, which is not a BitmapDrawable, registered under
        // resource id 1 to match applicationInfo.icon.
        shadowOf(Device.app().getPackageManager()).addDrawableResolution(PACKAGE, 1,
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        user.applicationInfo.sourceDir = File.createTempFile("user", ".apk").getPath();
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".Main");
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(launcher);
        // Gives the component a MAIN/LAUNCHER filter; option 1 is expected to start exactly this
        // component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Device.install("org.example.system", true);
        Device.install(NO_LAUNCHER, false);

        MainActivity main = MainActivityTest.start(null);
        Device.tool(main, 2);
        VirtualActivity activity = Robolectric.buildActivity(VirtualActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // Three rows are expected with the three packages installed above.
        assertEquals(3, list.getAdapter().getCount());
        View row = findRow(list, PACKAGE);
        assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());

        AlertDialog options = choose(row, 0);
        AlertDialog info = Device.dialog();
        assertEquals("App " + PACKAGE, Device.title(info));
        assertEquals("Package: " + PACKAGE + "\nVersion: 2.5 (0)",
                ((TextView) info.findViewById(android.R.id.message)).getText().toString());
        // Choosing an option closes the options list even when it opens another dialog.
        assertFalse(options.isShowing());

        choose(row, 1);
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
        choose(row, 2);
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), uninstall.getData());
        choose(row, 3);
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, manage.getAction());
        assertEquals(Uri.parse("package:" + PACKAGE), manage.getData());
        choose(row, 4);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(user.applicationInfo.sourceDir)), share.getParcelableExtra(Intent.EXTRA_STREAM));
        choose(row, 5);
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE), shadowOf(activity).getNextStartedActivity().getData());
        choose(row, 6);
        // The shortcut arrives as the first broadcast sent by the application.
        Intent shortcut = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("App " + PACKAGE, shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        // An app with no launcher activity can be neither opened nor given a shortcut.
        View noLauncher = findRow(list, NO_LAUNCHER);
        // Earlier options left started activities queued; clearing them lets a null result prove
        // that option 1 started nothing for this app.
        shadowOf(activity).clearNextStartedActivities();
        choose(noLauncher, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        choose(noLauncher, 6);
        // Still one broadcast: only the earlier shortcut, with none for the app without a
        // launcher.
        assertEquals(1, shadowOf(activity.getApplication()).getBroadcastIntents().size());
    }

    /**
     * Matches rows by their shown name, "App " plus the package; only rows currently laid out as
     * children are searched, and null is returned when none matches.
     */
    private static View findRow(ListView list, String packageName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            if (name.getText().toString().equals("App " + packageName)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the app's row, then the option at the position; the options list closes after it. */
    private static AlertDialog choose(View row, int option) {
        row.performClick();
        AlertDialog options = Device.dialog();
        // The options dialog keeps its items in a ListView inside its window, found by search so
        // the click goes through the dialog's own item listener.
        ListView actions = findList(options.getWindow().getDecorView());
        shadowOf(actions).performItemClick(option);
        Device.idle();
        assertFalse(options.isShowing());
        return options;
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null if the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
