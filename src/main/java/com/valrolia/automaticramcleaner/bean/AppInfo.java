/*
 * Builds a list of installed apps whose system flag is clear, reading each one's label, package
 * name and icon from the PackageManager once, when the list is built. The getters return those
 * cached values. getPackageInfo instead asks the PackageManager again by package name, so it can
 * fail if the app has been removed since.
 */
package com.valrolia.automaticramcleaner.bean;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An installed app that is not a system app, the same ones Cr cleans (this app included).
 */
public class AppInfo {
    private String name;
    private String packageName;
    private Drawable icon;

    public static List<AppInfo> getAll(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<AppInfo> infos = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // FLAG_SYSTEM is the lowest bit, so comparing the masked value with 1 skips every app
            // that carries the system bit.
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }
            AppInfo appInfo = new AppInfo();
            // Label and icon are loaded here, so the getters need no Context later.
            appInfo.name = info.loadLabel(packageManager).toString();
            appInfo.packageName = info.packageName;
            appInfo.icon = info.loadIcon(packageManager);
            infos.add(appInfo);
        }
        return infos;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Throws NameNotFoundException when no package of that name is installed; Ad.showInfo catches
     * it and shows the package line alone.
     */
    public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, 0);
    }
}
