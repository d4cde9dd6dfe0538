/*
 * Offers a popup list of actions for one installed app and carries out the chosen one. showOptions
 * fills a dialog's ListView with action labels. A tap passes the label to action, which matches it
 * by string. It then either calls back into Ad to show details, or builds an Intent to launch,
 * uninstall, open system settings or the Play Store page, share the APK, or add a launcher
 * shortcut. The context, Ad and AppInfo are fixed at construction and read by every action.
 */
package com.valrolia.automaticramcleaner.virtual;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valrolia.automaticramcleaner.bean.AppInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Options {

    Context context;
    /**
     * List adapter that shows app details; only the View Info action uses it.
     */
    Ad ad;
    AppInfo appInfo;


    public Options(Context context, Ad ad, AppInfo appInfo) {
        this.ad = ad;
        this.context = context;
        this.appInfo = appInfo;
    }

    public void showOptions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final ListView lv = new ListView(context);
        final List<String> actions = new ArrayList<>();
        actions.add("View Info");
        actions.add("Open");
        actions.add("Uninstall");
        actions.add("Manage");
        actions.add("Share");
        actions.add("Open in Play Store");
        actions.add("Create Shortcut on Launcher");
        lv.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, actions));
        builder.setView(lv);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // The listener is attached after show(), which still works because it only acts on a later
        // tap; it needs the final dialog reference to dismiss it.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The label is fetched by position from the same list the adapter displays, so the
                // switch in action must use exactly these strings; a changed label would match no
                // case and do nothing.
                action(actions.get(i));
                dialog.dismiss();
            }
        });
    }

    private void action(String str) {
        switch (str) {
            case "View Info": {
                ad.showInfo(appInfo);
            }
            break;
            case "Open": {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(appInfo.getPackageName());
                // getLaunchIntentForPackage returns null for apps with no launcher activity, and
                // Open then does nothing.
                if (intent != null) {
                    context.startActivity(intent);
                }
            }
            break;
            case "Uninstall": {
                Intent intent = new Intent(Intent.ACTION_DELETE);
                // ACTION_DELETE with a package: URI asks the system to confirm uninstalling that
                // package.
                intent.setData(Uri.parse("package:" + appInfo.getPackageName()));
                context.startActivity(intent);
            }
            break;
            case "Manage": {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Uri.fromParts builds the package:<name> form that the app details settings
                // screen expects.
                intent.setData(Uri.fromParts("package", appInfo.getPackageName(), null));
                context.startActivity(intent);
            }
            break;
            case "Share": {
                share();
            }
            break;
            case "Open in Play Store": {
                // A plain web URL, so the system may open it in the store app or in a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appInfo.getPackageName()));
                context.startActivity(intent);

            }
            break;
            case "Create Shortcut on Launcher": {
                shortcut();
            }
            default:
                break;

        }
    }


    /**
     * Uses the launcher's INSTALL_SHORTCUT broadcast. An app without a launch intent gets no
     * shortcut. The app icon is drawn into a bitmap, whatever kind of drawable it is.
     */
    public void shortcut() {
        Intent shortcutIntent = context.getPackageManager().getLaunchIntentForPackage(appInfo.getPackageName());
        if (shortcutIntent == null) {
            return;
        }
        // Setting ACTION_MAIN makes the shortcut start the app the same way its launcher icon
        // does.
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appInfo.getName());
        Drawable icon = appInfo.getIcon();
        // Math.max(1, ...) covers drawables whose intrinsic size is -1, since createBitmap rejects
        // non-positive sizes; a 96x96 icon gives a 96x96 bitmap, while a sizeless one gives 1x1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        // Asks the launcher not to add a second shortcut when one for this intent already exists.
        addIntent.putExtra("duplicate", false);
        context.getApplicationContext().sendBroadcast(addIntent);
    }

    public void share() {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The path is the installed APK of the app; an exception here, for example from
            // getPackageInfo, ends the share without any message.
            File file = new File(appInfo.getPackageInfo(context).applicationInfo.sourceDir);
            if (!file.exists()) {
                return;
            }
            intent.setType("application/apk");

            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Sharing " + appInfo.getName() + "....");
            intent.putExtra(Intent.EXTRA_TEXT, "Sharing " + appInfo.getName() + "...");
            // A chooser lets the user pick the receiving app for the APK stream.
            context.startActivity(Intent.createChooser(intent, "Share " + appInfo.getName()));
        } catch (Exception e) {
        }
    }


}
