/*
 * Shows how much RAM is in use on a square arc gauge, starts the Se service, lays out a grid of
 * shortcut tiles and loads one interstitial ad and two banner ads. Tapping the gauge, or accepting
 * the boost dialog, runs a new Cr. Tile taps come back through onItemClick, which routes them by
 * item id. On every resume it posts the app's version code to an update endpoint and may show an
 * update dialog that cannot be cancelled. The camera opened for the torch stays in a field across
 * toggles and is released in onDestroy.
 */
package com.valrolia.automaticramcleaner;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valrolia.automaticramcleaner.bean.AppInfo;
import com.valrolia.automaticramcleaner.bean.SheetItem;
import com.valrolia.automaticramcleaner.ram.InfoActivity;
import com.valrolia.automaticramcleaner.virtual.Options;
import com.valrolia.automaticramcleaner.virtual.VirtualActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

/**
 * Implements the ItemAdapter listener, so grid taps arrive at onItemClick.
 */
public class MainActivity extends AppCompatActivity implements ItemAdapter.ItemListener {
    ArcProgress arcProgress;
    /**
     * The interstitial is shared by showInterstitial and the exit dialog's Cancel button. It is
     * loaded in onCreate and loaded again after each show.
     */
    InterstitialAd ad;
    /**
     * adView is built in code and placed inside the exit dialog; adViewUI is the banner from the
     * layout.
     */
    AdView adView, adViewUI;
    SharedPreferences preferences;

    RecyclerView recyclerView;
    private ItemAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This is the same "settings" file that Se and SettingsActivity read and write.
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        setSupportActionBar(findViewById(R.id.toolbar));

        arcProgress = findViewById(R.id.arc_progress);
        ad = new InterstitialAd(this);
        // adViewUI must be looked up before initAd runs, because initAd loads an ad into it.
        adViewUI = findViewById(R.id.bannerad);
        ad.setAdUnitId(getString(R.string.ad_inter));
        ad.loadAd(new AdRequest.Builder()
                .addTestDevice(getString(R.string.ad_device_id_vinoth))
                .addTestDevice(getString(R.string.ad_device_id))
                .build());

        // init reads arcProgress, so the view lookups above must come first.
        init();
        initAd();
        initSheet();
    }

    /**
     * Shows the ad only once it has finished loading, but requests a new one in either case so a
     * later call has something ready.
     */
    private void showInterstitial() {
        if (ad.isLoaded()) {
            ad.show();
        }
        ad.loadAd(new AdRequest.Builder()
                .addTestDevice(getString(R.string.ad_device_id_vinoth))
                .addTestDevice(getString(R.string.ad_device_id))
                .build());

    }

    private void initSheet() {
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        // Three columns of items from SheetItem.getAll(), with this activity receiving the clicks.
        mAdapter = new ItemAdapter(SheetItem.getAll(), this);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Builds a new medium-rectangle AdView on every call. The exit dialog's Cancel button calls
     * this again because a View can have only one parent, and the previous adView still sits in
     * the old dialog's layout.
     */
    public void initAd() {
        adView = new AdView(this);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(getString(R.string.ad_banner));
        adView.loadAd(new AdRequest.Builder()
                .addTestDevice(getString(R.string.ad_device_id_vinoth))
                .addTestDevice(getString(R.string.ad_device_id))
                .build());
        adViewUI.loadAd(new AdRequest.Builder()
                .addTestDevice(getString(R.string.ad_device_id_vinoth))
                .addTestDevice(getString(R.string.ad_device_id))
                .build());

    }

    public void init() {

        // Se's usage notification opens this screen with boost=1; a normal launch defaults to 0
        // and skips the dialog.
        if (getIntent().getIntExtra("boost", 0) == 1) {
            askBoost();
        }

        // The gauge side is half of the smaller screen dimension. For example, 1080x1920 gives 540
        // and 960, so the side is 540.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x / 2;
        int height = size.y / 2;
        if (width > height) {
            width = height;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.width = width;
        params.height = width;
        arcProgress.setLayoutParams(params);
        // Sets the starting percentage only; nothing here refreshes the gauge later.
        arcProgress.setProgress(Extra.usedRamMemoryPercent(this));
        arcProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });
        // Starts Se each time this screen is created. If Se is already running, this only delivers
        // another onStartCommand.
        Intent intent = new Intent(this, Se.class);
        startService(intent);

        if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Runtime permission requests exist only from M onward; earlier versions grant the
            // permission at install.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
            }
        }

    }

    /**
     * The dialog cannot be cancelled, so the user must choose Boost or Cancel.
     */
    private void askBoost() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Boost");
        builder.setMessage("Do you want to boost now?");
        builder.setPositiveButton("Boost", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                clear();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Each call creates a new Cr with this activity and executes it; Se.checkAutoClear does the
     * same with the service.
     */
    public void clear() {
        new Cr(this).execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // These two menu entries open the same screens as grid tiles 1 and 2.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_information) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the default back action with an exit confirmation that carries the adView banner.
     */
    @Override
    public void onBackPressed() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Do You want to Exit?");
            LinearLayout layout = new LinearLayout(this);
            layout.setPadding(20, 20, 20, 20);
            layout.removeAllViews();
            // If adView already has a parent, this throws, and the catch below falls back to the
            // normal back action.
            layout.addView(adView);
            builder.setView(layout);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // The qualified super call skips this override, so Yes actually leaves instead
                    // of opening the dialog again.
                    MainActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The interstitial is shown on Cancel only when the "rated" flag in
                    // preferences is true.
                    if (preferences.getBoolean("rated", false)) {
                        ad.show();
                        ad.loadAd(new AdRequest.Builder()
                                .addTestDevice(getString(R.string.ad_device_id_vinoth))
                                .addTestDevice(getString(R.string.ad_device_id))
                                .build());
                    }
                    // Supplies a new adView for the next exit dialog.
                    initAd();
                    dialogInterface.dismiss();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from Settings or from the update page checks again.
        checkUpdate();
    }

    @Override
    protected void onDestroy() {
        // The flashlight's camera is held while the screen lives; other apps need it after.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }

    private void checkUpdate() {
        // The network call runs in doInBackground, off the main thread; the dialog is built in
        // onPostExecute, back on the main thread.
        final AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version;
                    // From P onward the long version code is read; for example, code 12 becomes
                    // the form body "version=12".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        version = String.valueOf(info.getLongVersionCode());
                    } else {
                        version = String.valueOf(info.versionCode);
                    }
                    String data = URLEncoder.encode("version", "utf-8") + "=" + URLEncoder.encode(version, "utf-8");
                    URL url = new URL("https://updates.example/check-update/ram-cleaner.php");
                    URLConnection connection = url.openConnection();
                    // Enabling output makes the connection send the encoded body as a POST.
                    connection.setDoOutput(true);
                    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                    writer.write(data);
                    writer.flush();
                    writer.close();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    String string = "";
                    // Lines are joined without separators, so a multi-line reply becomes a single
                    // string.
                    while ((string = reader.readLine()) != null) {
                        builder.append(string);
                    }
                    reader.close();
                    return builder.toString();
                } catch (Exception e) {
                    // Failures are returned as exception text, so the "exception" check below can
                    // filter them out.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(final Object o) {
                super.onPostExecute(o);
                Log.e("Comes", o.toString());
                try {
                    // A reply containing "0" or an exception means no update; otherwise it is the update link
                    if (o.toString().toLowerCase().contains("0")) {
                        return;
                    }
                    if (o.toString().toLowerCase().contains("exception")) {
                        return;
                    }
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle("Please Update");
                    alert.setMessage("Please update the app to continue enjoying the service");
                    alert.setCancelable(false);
                    alert.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The reply text itself is parsed as the URI to open.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(o.toString()));
                            startActivity(intent);

                        }
                    });
                    // Only the positive button exists and the dialog cannot be cancelled, so it
                    // stays until the user taps Update.
                    AlertDialog d = alert.create();
                    d.show();
                } catch (Exception e) {
                }
            }
        };
        task.execute();

    }

    /**
     * These fields are shared by getCamera, flashLight and onDestroy. parameters is the object
     * that gets changed and written back on each toggle.
     */
    Camera camera;
    Camera.Parameters parameters;

    /**
     * Opens the camera only once. A failure leaves camera null, which flashLight reports as an
     * error.
     */
    private void getCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
                parameters = camera.getParameters();
            } catch (Exception e) {

            }
        }
    }

    /**
     * If the camera permission is missing, it is requested and the method returns, so the user has
     * to tap the tile again after granting it.
     */
    private void flashLight() {
        if (checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
            }
            return;
        }
        // The interstitial is attempted on every toggle that has permission, before the flash
        // hardware is even checked.
        showInterstitial();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            Extra.print(this, "Sorry! No Flashlight Found");
            return;
        }
        getCamera();
        if (camera == null || parameters == null) {
            Extra.print(this, "Error Opening Flashlight");
            return;
        }
        // Reads the mode from the cached parameters, which this method updates itself, so it
        // reflects the last state set here.
        if (parameters.getFlashMode().equalsIgnoreCase(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            // Stopping the preview together with FLASH_MODE_OFF turns the torch off; starting the
            // preview below is what lights it.
            camera.stopPreview();
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
        }

    }


    /**
     * Tile ids 1 to 6 come from SheetItem.getAll(); any other id does nothing.
     */
    @Override
    public void onItemClick(SheetItem sheetItem) {
        if (sheetItem.getId() == 1) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (sheetItem.getId() == 2) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
        } else if (sheetItem.getId() == 3) {
            Intent intent = new Intent(this, VirtualActivity.class);
            startActivity(intent);
        } else if (sheetItem.getId() == 4) {
            flashLight();
        } else if (sheetItem.getId() == 5) {
            startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
        } else if (sheetItem.getId() == 6) {
            // Scans the installed-app list for this app's own package and passes that entry to
            // Options.share. The loop does not stop after a match.
            List<AppInfo> infos = AppInfo.getAll(this);
            for (AppInfo info : infos) {
                if (info.getPackageName().equalsIgnoreCase(getPackageName())) {
                    Options option = new Options(this, null, info);
                    option.share();
                }
            }
        }
    }
}
