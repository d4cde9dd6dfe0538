/*
 * Reacts to device-admin lock-screen events. A correct password stops media through Extra, while a
 * wrong one, when the stored "alarm" setting is on, raises the media volume and plays the bundled
 * siren. Each event is handled both in its older form and in the form that also carries a
 * UserHandle, with identical bodies, so the behavior is the same whichever one the system calls.
 */
package com.valrolia.automaticramcleaner.tools;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.UserHandle;

import com.valrolia.automaticramcleaner.Extra;
import com.valrolia.automaticramcleaner.R;

public class MyAdmin extends DeviceAdminReceiver {


    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
    }


    public void onPasswordSucceeded(Context context, Intent intent, UserHandle handle) {
        super.onPasswordSucceeded(context, intent, handle);
        // Pairs with playMedia in onPasswordFailed: a correct unlock ends playback that a wrong
        // attempt began.
        Extra.stopMedia();
    }


    public void onPasswordSucceeded(Context context, Intent intent) {
        super.onPasswordSucceeded(context, intent);
        Extra.stopMedia();
    }

    public void onPasswordFailed(Context context, Intent intent) {
        super.onPasswordFailed(context, intent);
        // The "alarm" flag defaults to false, so the siren plays only after it has been stored as
        // true.
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (preferences.getBoolean("alarm", false)) {
            // The volume is raised before playback starts, so the siren is loud from its first
            // sound.
            Extra.increaseMediaVolume(context);
            Extra.playMedia(context, R.raw.siren);
        }
    }

    public void onPasswordFailed(Context context, Intent intent, UserHandle handle) {
        super.onPasswordFailed(context, intent, handle);
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (preferences.getBoolean("alarm", false)) {
            Extra.increaseMediaVolume(context);
            Extra.playMedia(context, R.raw.siren);
        }
    }


}
