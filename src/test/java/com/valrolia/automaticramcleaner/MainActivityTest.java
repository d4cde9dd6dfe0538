/*
 * Robolectric tests of MainActivity: the used-RAM arc, toolbar menu, ad banner and six-tool grid,
 * cleaning by tapping the arc, the boost question from the notification intent, the update check
 * against a local HTTP server, and the exit question. Every test sets 4000 MB total with 1000 MB
 * free, so usage is 75%, and runs AsyncTasks inline so their results land before the assertions.
 * start builds the activity and idles the looper; tearDown sets the update reply back to 0 so
 * later tests see no update.
 */
package com.valrolia.automaticramcleaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Device.memory(4000, 1000);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // System properties last for the whole JVM and the server reads update.reply on each
        // request, so a link left here would reach later tests.
        System.setProperty("update.reply", "0");
    }

    static MainActivity start(Intent intent) {
        // setup takes the activity through create, start and resume; the idle then runs anything
        // they posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Device.idle();
        return activity;
    }

    @Test
    public void mainScreenShowsUsedRamToolsAndStartsSe() {
        MainActivity activity = start(null);

        // 75 follows from setUp's 3000 of 4000 MB used.
        assertEquals(75, activity.arcProgress.getProgress());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Settings", menu.getItem(0).getTitle());
        assertEquals("Information", menu.getItem(1).getTitle());
        assertTrue(activity.findViewById(R.id.bannerad) instanceof AdView);
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(6, grid.getChildCount());
        assertEquals("Share", ((TextView) grid.getChildAt(5).findViewById(R.id.text)).getText());
        boolean seStarted = false;
        for (Intent service : shadowOf(activity.getApplication()).getAllStartedServices()) {
            // Intents without an explicit component are skipped; the |= keeps the flag true once
            // Se is found.
            seStarted |= service.getComponent() != null && service.getComponent().getClassName().equals(Se.class.getName());
        }
        assertTrue(seStarted);
    }

    @Test
    public void tappingTheArcKillsOtherUserAppsAndReportsWhatWasCleared() {
        // Only a system app is installed besides the app itself, so the first tap must kill
        // nothing.
        Device.install("org.example.system", true);
        MainActivity activity = start(null);
        activity.arcProgress.performClick();
        Device.idle();
        // Neither the system package nor the app's own was killed.
        assertNull(Device.killed());

        Device.install("com.example.user", false);
        activity.arcProgress.performClick();
        // Free memory rises from 1000 to 1300 MB before the looper runs, so the cleared amount
        // reported is 1300 − 1000 = 300 MB.
        Device.memory(4000, 1300);
        Device.idle();
        assertEquals("com.example.user", Device.killed());
        assertEquals("Cleared 300 MB", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = Device.dialog();
        assertEquals("Cleared 300 MB", Device.title(dialog));
        // The result dialog's negative button opens the app's store page, stores rated as true and
        // closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()), store.getData());
        assertTrue(activity.preferences.getBoolean("rated", false));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void boostFromTheNotificationAsksFirst() {
        Device.install("com.example.user", false);
        // The same boost extra of 1 that Se's usage notification puts on its tap intent.
        Intent boost = new Intent(Device.app(), MainActivity.class).putExtra("boost", 1);

        start(boost);
        AlertDialog ask = Device.dialog();
        assertEquals("Boost", Device.title(ask));
        // Declining must kill nothing.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertFalse(ask.isShowing());
        assertNull(Device.killed());

        // A new activity with the same intent asks again; this time confirming must clean.
        start(boost);
        Device.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals("com.example.user", Device.killed());
    }

    @Test
    public void updateReplyWithALinkAsksToUpdateAndZeroShowsNothing() throws Exception {
        // Starts the server once per JVM and sets the reply to "0".
        UpdateServer.start();

        start(null);
        // The app sends version=1 as the request body; a reply of 0 must show no dialog.
        assertEquals("version=1", System.getProperty("update.request"));
        assertNull(ShadowDialog.getLatestDialog());

        // A reply holding a link must make the app ask to update and then open that link.
        System.setProperty("update.reply", "https://store.example/new");
        MainActivity activity = start(null);
        AlertDialog dialog = Device.dialog();
        assertEquals("Please Update", Device.title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(Uri.parse("https://store.example/new"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void backAsksBeforeExiting() {
        MainActivity activity = start(null);

        // Back shows a question instead of finishing.
        activity.onBackPressed();
        AlertDialog dialog = Device.dialog();
        assertEquals("Do You want to Exit?", Device.title(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // A second back builds a new dialog rather than showing the dismissed one again.
        assertNotSame(dialog, Device.dialog());
        Device.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * The update server of this machine: the app's update URL is sent to it, once for the whole
     * JVM, and it answers with the system property update.reply.
     */
    static final class UpdateServer {
        static void start() throws IOException {
            System.setProperty("update.reply", "0");
            // update.port marks that the server and URL handler factory exist already;
            // setURLStreamHandlerFactory may be called only once per JVM and throws an Error on a
            // second call.
            if (System.getProperty("update.port") != null) {
                return;
            }
            // Port 0 lets the OS pick a free port, bound to the loopback address only.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Stores the request body so tests can check what the app sent.
                System.setProperty("update.request", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] reply = System.getProperty("update.reply").getBytes(StandardCharsets.UTF_8);
                // The length given is the reply's UTF-8 byte count, so a reply with non-ASCII
                // characters is still sent whole.
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            });
            server.start();
            int port = server.getAddress().getPort();
            System.setProperty("update.port", String.valueOf(port));
            // Built before the factory is installed, so this URL keeps the JDK's default https
            // handler; using it as the context below opens other hosts with that handler instead
            // of going back through the factory.
            URL defaultHttps = new URL("https://localhost/");
            // Returning null for protocols other than https leaves the JDK's default handlers in
            // place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Only the host updates.example is sent to the local server over plain http;
                    // getFile keeps the path and query.
                    return url.getHost().equals("updates.example")
                            ? new URL("http", "127.0.0.1", port, url.getFile()).openConnection()
                            : new URL(defaultHttps, url.toString()).openConnection();
                }
            });
        }
    }
}
