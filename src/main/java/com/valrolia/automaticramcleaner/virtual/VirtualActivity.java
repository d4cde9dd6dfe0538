/*
 * Shows the installed apps returned by AppInfo.getAll in a list, with Ad supplying each row, and
 * uses the layout's toolbar as the action bar.
 */
package com.valrolia.automaticramcleaner.virtual;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.valrolia.automaticramcleaner.R;
import com.valrolia.automaticramcleaner.bean.AppInfo;

import java.util.List;

public class VirtualActivity extends AppCompatActivity {
    ListView listView;
    List<AppInfo> appInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual);
        listView = findViewById(R.id.list);
        listView.setAdapter(new Ad(this,AppInfo.getAll(this)));
        setSupportActionBar(findViewById(R.id.toolbar));
        // The layout's floating action button is hidden on this screen.
        findViewById(R.id.fab).setVisibility(View.GONE);
    }
}
