package com.cyralor.algamaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.Parse;
import com.cyralor.services.Player_Download_Service;

import contentserver.ContentServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part, as the start does it: the content stand-in server runs, the player service is
 * created and handed to bindService, and activities the app starts are launched from the intents
 * it recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTestBase {
    /**
     * The port ContentServer is started on.
     */
    static final String SERVER = "http://127.0.0.1:8089/";

    Application app;
    ServiceController<Player_Download_Service> serviceController;
    Player_Download_Service service;

    @BeforeClass
    public static void startServer() {
        ContentServer.start(8089);
    }

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        // Created only, not started; onBind(null) gives the binder activities receive.
        serviceController = Robolectric.buildService(Player_Download_Service.class).create();
        service = serviceController.get();
        // Every bindService for this component gets this binder, as the host would hand it out.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Player_Download_Service.class), service.onBind(null));
    }

    /**
     * Parse keeps its state in statics, which outlive the test's process; the next start sets it up again.
     * Its command cache can't be destroyed before it has run, so the queue is dropped first. An analytics
     * call still running may make the queue again: destroy then fails after dropping it, and runs once more.
     */
    @After
    public void endProcess() throws Exception {
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        try {
            destroy.invoke(null);
        } catch (InvocationTargetException lateQueue) {
            destroy.invoke(null);
        }
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup runs create, start and resume; idle then runs what the activity posted.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Launches the activity the app started last, checking it is the one expected. */
    <T extends Activity> T follow(Class<T> cls) {
        // Takes the intent off the recorded ones; if none was started, the next line throws
        // NullPointerException.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return launch(cls, next);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads finish and their posts run, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // Gives up and fails after 15 seconds, sleeping 20 ms between checks so worker threads can
        // run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached");
    }

    static void waitForRows(ListView list, int rows) {
        // At least the given count, since the adapter is set only once the load finishes.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
        // Lays the list out so the rows the caller reaches for exist as views.
        layout(list);
    }

    /** Measures and lays the list out so its rows exist as views. */
    static void layout(View view) {
        // A fixed 720 by 1280 pixel layout, whatever the configured qualifiers.
        view.getRootView().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.getRootView().layout(0, 0, 720, 1280);
    }

    static void clickRow(ListView list, int position) {
        layout(list);
        // Children are indexed from the first visible row, so the position must be on screen or
        // this gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static View rowChild(ListView list, int position, int id) {
        layout(list);
        return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
    }

    void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** The device's part: the media a url or file holds, which Robolectric's player can't read. */
    static void media(String source, int durationMs) {
        // Registers the duration, prepared with no delay, for this url or file path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** A downloaded copy where the app looks for it, under the app folder, and the device's part for it. */
    static File downloaded(String path, int durationMs) throws IOException {
        // The app folder Algamaa on external storage.
        File local = new File(Environment.getExternalStorageDirectory(), "Algamaa/" + path);
        local.getParentFile().mkdirs();
        // Copied from the content server's media by file name; Files.copy fails if the file is
        // already there.
        Files.copy(Paths.get("stubs/server/contentserver/media", local.getName()), local.toPath());
        media(local.getPath(), durationMs);
        return local;
    }

    static String rowText(ListView list, int position, int id) {
        return ((TextView) rowChild(list, position, id)).getText().toString();
    }

    /** Layout buttons without an id are found by the text the user reads on them. */
    static View withText(View view, String text) {
        // Depth first in child order: the first match wins, and null means none.
        View found = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = withText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }
}
