/*
 * Brings the app up under Robolectric on a 360 × 640 dp xhdpi screen with native graphics, so
 * views draw real pixels. It sets memory figures, resolves the launcher activity from the
 * package's launch intent, starts it and idles the looper, then prints the toolbar title, menu
 * items, arc percentage, ad view class, grid tools and started services. Finally the decor view is
 * drawn into a bitmap and written as a PNG.
 */
package com.valrolia.automaticramcleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: the device supplies its memory figures, the
 * launcher starts the manifest's launcher activity, and the main screen is printed and saved as
 * target/main-screen.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4096 MB total with 1536 MB free is 2560 MB used, 62.5% of RAM.
        memory.totalMem = 4096L * 1048576L;
        memory.availMem = 1536L * 1048576L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        // Null when the manifest declares no launcher activity, in which case getComponent below
        // throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work the activity posted while starting, so the printed views hold their final
        // values.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        System.out.println("Toolbar: " + toolbar.getTitle());
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle());
        }
        System.out.println("Arc: " + ((ArcProgress) activity.findViewById(R.id.arc_progress)).getProgress() + "% of RAM used");
        System.out.println("Banner ad view: " + activity.findViewById(R.id.bannerad).getClass().getName());
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  tool: " + ((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText());
        }
        for (Intent service : shadowOf(activity.getApplication()).getAllStartedServices()) {
            System.out.println("Started service: " + service);
        }

        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from the configured qualifiers: 360 × 640 dp at xhdpi, twice
        // mdpi, is 720 × 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; the target directory must exist
        // or FileOutputStream throws.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
