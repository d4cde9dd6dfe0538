/*
 * Adapts a list of AppInfo to rows of icon and name inflated from app_item, reusing a recycled row
 * when the list view passes one in. Each row's click builds an Options for that app, with this
 * adapter passed along. showInfo shows a dialog with the package name and, when the package can
 * still be found, its version name and code.
 */
package com.valrolia.automaticramcleaner.virtual;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolia.automaticramcleaner.R;
import com.valrolia.automaticramcleaner.bean.AppInfo;

import java.util.List;

/**
 * Lists apps with icon and name; tapping a row opens its Options.
 */
public class Ad extends BaseAdapter {
    Context context;
    /**
     * The list is held by reference, so the adapter shows whatever the list holds at the moment it
     * is asked.
     */
    List<AppInfo> appInfos;

    public Ad(Context context, List<AppInfo> appInfos) {
        this.context = context;
        this.appInfos = appInfos;
    }

    @Override
    public int getCount() {
        return appInfos.size();
    }

    @Override
    public Object getItem(int i) {
        return appInfos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // app.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it; the adapter view adds it itself.
            view = LayoutInflater.from(context).inflate(R.layout.app_item, viewGroup, false);
        }
        final AppInfo appInfo = appInfos.get(i);
        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(appInfo.getIcon());
        ((TextView) view.findViewById(R.id.name)).setText(appInfo.getName());
        // The listener is set again on each bind, recycled rows included, so a click always
        // captures the app now shown in the row, not the one the view was first made for.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Options(context, Ad.this, appInfo).showOptions();
            }
        });
        return view;
    }

    public void showInfo(AppInfo appInfo) {
        String message = "Package: " + appInfo.getPackageName();
        // If the lookup fails, for example because the app was uninstalled after the list was
        // built, the message keeps only the package line.
        try {
            PackageInfo info = appInfo.getPackageInfo(context);
            message += "\nVersion: " + info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
        }
        new AlertDialog.Builder(context)
                .setTitle(appInfo.getName())
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
