/*
 * Picks a random fact from the facts string array off the main thread, then posts it as
 * notification id 2 on the "RAM Facts" channel. doInBackground only reads resources. onPostExecute
 * runs on the main thread, builds the notification with a tap intent that opens MainActivity,
 * creates the channel on Android O and later, and posts it. The tests look for notification 2 to
 * confirm that a fact was shown.
 */
package com.valrolia.automaticramcleaner.facts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.valrolia.automaticramcleaner.MainActivity;
import com.valrolia.automaticramcleaner.R;

import java.util.Random;

/**
 * Posts a notification with one fact, picked from the facts that ship with the app.
 */
public class Ng extends AsyncTask<Object, Object, String> {

    Context context;

    public Ng(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(Object... params) {
        String[] facts = context.getResources().getStringArray(R.array.facts);
        // nextInt needs a positive bound, so the facts array must hold at least one entry; with 10
        // facts the index is 0 to 9.
        return facts[new Random().nextInt(facts.length)];
    }

    @Override
    protected void onPostExecute(String fact) {
        super.onPostExecute(fact);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // The channel id given to the builder must match the id of the channel created below, or
        // on Android O and later the notification has no channel to post to.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "RAM Facts")
                .setSmallIcon(R.drawable.memory)
                .setContentTitle("RAM Fact")
                .setContentText(fact)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(fact))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Notification channels exist only from API 26, so older devices skip this step and the
        // builder's channel id has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("RAM Facts", "RAM Facts", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("To show facts about RAM");
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // The fixed id 2 means each new fact replaces the previous fact notification instead of
        // adding another.
        NotificationManagerCompat.from(context).notify(2, builder.build());
    }
}
