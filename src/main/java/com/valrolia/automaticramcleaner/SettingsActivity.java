/*
 * A settings screen that edits the shared "settings" preferences read by Se, MainActivity and
 * FactsService. It covers the usage notification, automatic clearing with its seek-bar threshold,
 * the facts service, and an anti-theft alarm that needs device-admin rights. Listeners are
 * attached once in onCreate, and init runs on every resume to reload the controls. Because
 * setChecked fires a listener when the state changes, resuming can itself write preferences, start
 * services or open the admin request.
 */
package com.valrolia.automaticramcleaner;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.valrolia.automaticramcleaner.facts.Ng;
import com.valrolia.automaticramcleaner.tools.MyAdmin;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Each box maps to one boolean key: notification, automatic, facts and alarm.
     */
    CheckBox notificationBox, automaticBox, factsBox, alarmBox;
    SharedPreferences preferences;
    DiscreteSeekBar seekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Settings");
        preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        notificationBox = findViewById(R.id.notification);
        automaticBox = findViewById(R.id.automatic_clear);
        factsBox = findViewById(R.id.facts);
        alarmBox = findViewById(R.id.antitheft);
        seekBar = findViewById(R.id.seek_bar);

        listeners();


    }

    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    private void listeners() {
        factsBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if (b) {
                        preferences.edit().putBoolean("facts", true).commit();
                        // Turning facts on starts FactsService and, when a network is available,
                        // also executes a new Ng.
                        startService(new Intent(SettingsActivity.this, FactsService.class));
                        if (Extra.isNetworkAvailable(SettingsActivity.this)) {
                            new Ng(SettingsActivity.this).execute();
                        }
                    } else {
                        preferences.edit().putBoolean("facts", false).commit();
                        // Stops the service through FactsService's static context field; any
                        // exception here is swallowed by the catch below.
                        FactsService.context.stopSelf();
                        FactsService.context.timer.cancel();
                    }
                } catch (Exception e) {
                }
            }
        });
        alarmBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if (b) {
                        preferences.edit().putBoolean("alarm", true).commit();
                        // Asks for device-admin rights only if they are not already active. The
                        // result is not read here; the next resume's init unchecks the box if
                        // admin is still off, and that change writes alarm=false.
                        if (!isAdmin()) {
                            ComponentName name = new ComponentName(SettingsActivity.this, MyAdmin.class);
                            Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                            adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, name);
                            adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Anti Theft Alarm");
                            startActivityForResult(adminIntent, 0);
                        }
                    } else {
                        preferences.edit().putBoolean("alarm", false).commit();
                    }
                } catch (Exception e) {
                }
            }
        });
        notificationBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                try {
                    if (b) {
                        preferences.edit().putBoolean("notification", true).commit();
                        // Se checks this key on each tick, so turning it back on resumes the
                        // ongoing notification.
                        startService(new Intent(SettingsActivity.this, Se.class));
                    } else {
                        preferences.edit().putBoolean("notification", false).commit();
                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        // Cancels id 0, Se's ongoing notification. Se keeps running, but with the
                        // flag false it no longer posts it.
                        manager.cancel(0);
                    }
                } catch (Exception e) {

                }
            }
        });
        automaticBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    preferences.edit().putBoolean("automatic", true).commit();
                    seekBar.setVisibility(View.VISIBLE);
                    // Restores the saved threshold whenever the bar becomes visible.
                    seekBar.setProgress(preferences.getInt("clear_position", 0));
                } else {
                    preferences.edit().putBoolean("automatic", false).commit();
                    seekBar.setVisibility(View.GONE);
                }
            }
        });
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int i, boolean b) {
                // Saves every change immediately; Se.checkAutoClear reads the value on its next
                // tick.
                preferences.edit().putInt("clear_position", i).commit();
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

    }

    private void init() {
        // The range runs from total/1.5 to total; for example, 3000 total gives 2000 to 3000. The
        // range is set before setProgress below, so the stored value is applied against the
        // current range.
        seekBar.setMin((int) (Extra.totalRamMemorySize(this) / 1.5));
        seekBar.setMax((int) Extra.totalRamMemorySize(this));
        // This default is false, while Se's tick defaults the same key to true, so until the key
        // is written the box shows unchecked even though Se is posting.
        notificationBox.setChecked(preferences.getBoolean("notification", false));
        automaticBox.setChecked(preferences.getBoolean("automatic", false));
        factsBox.setChecked(preferences.getBoolean("facts", false));
        // The box shows checked only when the preference is on and admin rights are actually
        // active.
        if (preferences.getBoolean("alarm", false) && isAdmin()) {
            alarmBox.setChecked(true);
        } else {
            alarmBox.setChecked(false);
        }
        seekBar.setProgress(preferences.getInt("clear_position", 0));
    }

    private boolean isAdmin() {
        DevicePolicyManager devicePolicyManager;
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(this, MyAdmin.class);
        if (devicePolicyManager.isAdminActive(admin)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of these three public methods takes a View, matching the onClick handler signature, and
     * opens a fixed store listing with ACTION_VIEW.
     */
    public void converterApp(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.strackit.familylocator")));
    }

    public void diaryApp(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valrolia.personal.diarywithlock")));
    }

    public void controlApp(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=raj.rak.phone.control.prank")));
    }
}
