/*
 * Drives the browsing screens through row taps against the content server: MainActivity's category
 * list, SubCategory's list from the web service, and scItems' items. Each next screen is launched
 * from the intent the app recorded, through follow or getNextStartedActivity. Lists filled on
 * worker threads are awaited with waitForRows before any tap. The checks cover extras, saved
 * preferences, the offline toast, playback through the service and video intents.
 */
package com.cyralor.algamaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen, sub-categories and items, as a user taps through them. */
public class BrowseTest extends AppTestBase {

    MainActivity main() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class));
    }

    @Test
    public void mainScreenListsCategoriesAndOpensThem() {
        MainActivity main = main();
        assertEquals("Ad banner (stand-in)", text(main.getWindow().getDecorView(), R.id.adView));
        ListView list = (ListView) main.findViewById(R.id.lstvCategory);
        // Four categories plus the About row at position 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.imgvNumberDownload));
        // Launching the main screen leaves a folder per category under Algamaa on external
        // storage.
        File root = new File(Environment.getExternalStorageDirectory(), "Algamaa");
        for (String folder : new String[] {"Quran", "Anasheed", "Khotab", "Videos"}) {
            assertTrue(folder, new File(root, folder).isDirectory());
        }

        clickRow(list, 1);
        Intent sub = shadowOf(app).getNextStartedActivity();
        assertEquals(SubCategory.class.getName(), sub.getComponent().getClassName());
        // Row 1 carries cid 20, not an id based on its position, and its name is saved to
        // preferences before the next screen opens.
        assertEquals("20", sub.getStringExtra("cid"));
        assertEquals("Anasheed", sub.getStringExtra("cname"));
        assertEquals("Anasheed", app.getSharedPreferences("com.cyralor.algamaa", 0).getString("player_category_name", ""));

        clickRow(list, 4);
        AboutUs about = follow(AboutUs.class);
        assertEquals("About", text(about.getWindow().getDecorView(), R.id.txtvHeader));

        // Back asks first; only the positive button finishes the activity.
        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to close the app?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void categoryIdsFollowTheCategoriesNotTheirPositions() {
        MainActivity main = main();
        ListView list = (ListView) main.findViewById(R.id.lstvCategory);
        // Ids by row position: row 1 gets 20 and row 2 gets 19, so the rows are not in id order.
        String[] ids = {"18", "20", "19", "21"};
        for (int position = 0; position < 4; position++) {
            clickRow(list, position);
            // Each intent is taken off the recorded queue here, so the next tap's intent is the
            // one read.
            assertEquals(ids[position], shadowOf(app).getNextStartedActivity().getStringExtra("cid"));
        }
    }

    SubCategory openSubCategories(int position) {
        ListView list = (ListView) main().findViewById(R.id.lstvCategory);
        clickRow(list, position);
        return follow(SubCategory.class);
    }

    @Test
    public void subCategoriesComeFromTheWebServiceAndOpenTheirItems() {
        SubCategory sub = openSubCategories(0);
        assertEquals("Holy Quran", text(sub.getWindow().getDecorView(), R.id.txtvHeader));
        ListView list = (ListView) sub.findViewById(R.id.lstvCategory);
        // The rows arrive from a worker thread; waitForRows polls, then lays the list out so the
        // row views exist.
        waitForRows(list, 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sheikh Mishary Alafasy", list.getAdapter().getItem(0));

        clickRow(list, 1);
        Intent items = shadowOf(app).getNextStartedActivity();
        assertEquals(scItems.class.getName(), items.getComponent().getClassName());
        // Row 1 gives scid 2, which is also saved as player_sub_categories_id.
        assertEquals("2", items.getStringExtra("scid"));
        assertEquals("Sheikh Abdul Basit Abdul Samad (Mujawwad)", items.getStringExtra("scname"));
        assertEquals("2", app.getSharedPreferences("com.cyralor.algamaa", 0).getString("player_sub_categories_id", ""));
    }

    @Test
    public void withoutNetworkSubCategoriesAndItemsShowTheToast() {
        // The network is cut before the screen opens, so its load fails with a toast.
        offline();
        SubCategory sub = openSubCategories(2);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) sub.findViewById(R.id.lstvCategory)).getCount());

        // Clears the first toast so the next wait can't pass on it.
        ShadowToast.reset();
        launch(scItems.class, new Intent(app, scItems.class).putExtra("scid", "1").putExtra("scname", "Reciter"));
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    scItems openItems(int category, int subCategory) {
        SubCategory sub = openSubCategories(category);
        ListView list = (ListView) sub.findViewById(R.id.lstvCategory);
        waitForRows(list, 2);
        clickRow(list, subCategory);
        scItems items = follow(scItems.class);
        // Items load asynchronously too, so the helper returns only once two rows exist.
        waitForRows((ListView) items.findViewById(R.id.lstvItems), 2);
        return items;
    }

    @Test
    public void audioItemTapPlaysThroughTheService() {
        scItems items = openItems(0, 0);
        ListView list = (ListView) items.findViewById(R.id.lstvItems);
        assertEquals(3, list.getAdapter().getCount());
        String url = SERVER + "media/baqara.wav";
        // The url comes from the activity's own item list, and its duration is registered before
        // the tap so the player can prepare it.
        assertEquals(url, items.arrItems.get(1).iurl);
        media(url, 4000);

        clickRow(list, 1);
        assertEquals(url, service.player_media_url);
        assertEquals("Al-Baqara", service.player_media_name);
        assertEquals(View.VISIBLE, visibility(items, R.id.rlmediaplayer));
        assertTrue(service.mplayer.isPlaying());
        assertEquals("Al-Baqara", text(items.getWindow().getDecorView(), R.id.txtvspoken_item_name));

        // The main screen turning with the device lets the song play on.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().recreate();
        idle();
        // The null check comes first, so a missing player fails the assertion instead of throwing.
        assertTrue(service.mplayer != null && service.mplayer.isPlaying());
    }

    @Test
    public void videoItemTapOpensYouTubeOrElseTheBrowser() {
        // Category row 3 (cid 21, Videos), first sub-category.
        scItems items = openItems(3, 0);
        ListView list = (ListView) items.findViewById(R.id.lstvItems);
        clickRow(list, 0);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The first video opens through the vnd.youtube scheme with the video id.
        assertEquals("vnd.youtube:Qx7Lm2pZk9A", video.getData().toString());

        // A device with a browser and no YouTube app.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=b3Tn_Vr8sWe"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Makes the package manager resolve the web intent to a browser activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checking on, starting an activity that nothing resolves fails, so the vnd.youtube
        // intent can't open and the test expects the app to use the web url.
        shadowOf(app).checkActivities(true);
        clickRow(list, 1);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}
