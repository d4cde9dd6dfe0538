/*
 * Fills one TextView with four lines of RAM figures: total, used and free in MB, then the used
 * percentage, each from a static Extra helper called with this activity as Context. The text is
 * built once in onCreate and is not refreshed while the screen stays open.
 */
package com.valrolia.automaticramcleaner.ram;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.valrolia.automaticramcleaner.Extra;
import com.valrolia.automaticramcleaner.R;

/**
 * Shows the device's RAM figures as Extra computes them.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // getSupportActionBar returns null when the theme supplies no action bar, so this line
        // depends on the activity's theme.
        getSupportActionBar().setTitle("RAM Information");
        ((TextView) findViewById(R.id.info)).setText("Total RAM: " + Extra.totalRamMemorySize(this) + " MB"
                + "\nUsed RAM: " + Extra.usedRamMemorySize(this) + " MB"
                + "\nFree RAM: " + Extra.freeRamMemorySize(this) + " MB"
                + "\nUsed: " + Extra.usedRamMemoryPercent(this) + "%");
    }
}
