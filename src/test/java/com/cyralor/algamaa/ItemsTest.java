/*
 * Tests an items screen for one sub-category: the swipe menu's actions on audio and video rows,
 * downloading with its checks, adding to a playlist, and the player bar with its notification.
 * items stores the category and sub-category in shared preferences before launching the screen,
 * then waits for its rows. swipeAndTap opens a row's swipe menu with raw touch events and taps an
 * icon at a position computed from the list width. The main looper is advanced by hand to move the
 * player's clock in the playback tests.
 */
package com.cyralor.algamaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cyralor.AppClasses.AllPlaylistsItem;
import com.cyralor.AppClasses.Global_Variables;
import com.cyralor.AppClasses.PlaylistItem;
import com.cyralor.sqlite.DBManager;
import com.cyralor.swiplist.SwipeMenuListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An items screen's swipe menu, downloading, adding to a playlist and the player. */
public class ItemsTest extends AppTestBase {

    /** scItems for a sub-category, with the category MainActivity stores before SubCategory. */
    scItems items(String category, String scid) {
        // commit writes the preferences synchronously, so the values are in place before the
        // activity reads them on launch.
        app.getSharedPreferences("com.cyralor.algamaa", 0).edit()
                .putString("player_category_name", category).putString("player_sub_categories_id", scid).commit();
        scItems items = launch(scItems.class, new Intent(app, scItems.class).putExtra("scid", scid).putExtra("scname", "Reciter"));
        // The list fills after launch, so at least two rows must be present before a test swipes
        // them.
        waitForRows((ListView) items.findViewById(R.id.lstvItems), 2);
        return items;
    }

    static void touch(View view, int action, float x, float y) {
        // A single-pointer event at the given coordinates in the view, with meta state 0; it is
        // recycled after dispatch because obtain takes it from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Swipes a row to the left with the finger, then taps icon index of its count menu icons. */
    static void swipeAndTap(SwipeMenuListView list, int position, int index, int count) {
        // Laying out first gives real child positions and width; position is made relative to the
        // first visible row because getChildAt indexes only visible children.
        layout(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        // The finger starts 5 px inside the right edge and moves left in ten 40 px steps, 400 px
        // in all, before lifting, which opens the row's menu.
        float right = list.getWidth() - 5;
        touch(list, MotionEvent.ACTION_DOWN, right, y);
        for (int step = 1; step <= 10; step++) {
            touch(list, MotionEvent.ACTION_MOVE, right - step * 40, y);
        }
        touch(list, MotionEvent.ACTION_UP, right - 400, y);
        // Icons are taken as 60 dp wide and packed against the right edge, so icon index's centre
        // is width - (count - index) * icon + icon / 2; e.g. width 480, icon 60 px, count 4, index
        // 1 gives 480 - 180 + 30 = 330.
        int icon = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, list.getResources().getDisplayMetrics());
        float x = list.getWidth() - (count - index) * icon + icon / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    @Test
    public void swipeMenuRunsEachActionOfAudioAndVideoRows() {
        scItems audio = items("Quran", "1");
        SwipeMenuListView list = (SwipeMenuListView) audio.findViewById(R.id.lstvItems);
        String url = SERVER + "media/fatiha.wav";
        media(url, 3000);
        // On audio rows icon 0 plays, 1 downloads, 2 shares and 3 adds to a playlist, as the
        // assertion after each tap shows.
        swipeAndTap(list, 0, 0, 4);
        assertEquals(url, service.player_media_url);
        assertTrue(service.mplayer.isPlaying());

        swipeAndTap(list, 1, 1, 4);
        assertEquals(SERVER + "media/baqara.wav", service.current_download_media_url);

        swipeAndTap(list, 2, 2, 4);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text has two spaces before the dash and a newline before the URL, so the
        // string must match exactly.
        assertEquals("Listen to Al-Ikhlas  - Reciter \n" + SERVER + "media/ikhlas.wav", share.getStringExtra(Intent.EXTRA_TEXT));

        swipeAndTap(list, 0, 3, 4);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edtxt_new_playlist_name) != null);

        scItems videos = items("Videos", "7");
        SwipeMenuListView videoList = (SwipeMenuListView) videos.findViewById(R.id.lstvItems);
        // Video rows have two icons: 0 starts an activity with the item's URI and 1 shares.
        swipeAndTap(videoList, 1, 0, 2);
        assertEquals("vnd.youtube:b3Tn_Vr8sWe", shadowOf(app).getNextStartedActivity().getData().toString());
        swipeAndTap(videoList, 1, 1, 2);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void downloadSavesTheFileAfterItsChecks() {
        scItems audio = items("Quran", "1");
        SwipeMenuListView list = (SwipeMenuListView) audio.findViewById(R.id.lstvItems);
        swipeAndTap(list, 0, 1, 4);
        File saved = new File(Environment.getExternalStorageDirectory(), "Algamaa/Quran/1/fatiha.wav");
        // The completion drops the running flag first and updates the count on screen later.
        waitUntil(() -> !service.download_task_running
                && "0".equals(text(audio.getWindow().getDecorView(), R.id.imgvNumberDownload)));
        // 9644 bytes is the size of the source file, so the whole file was written.
        assertEquals(9644, saved.length());
        assertEquals(0, new DBManager(app).downloads_count());
        assertEquals(View.GONE, visibility(audio, R.id.rldownload));
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(service.download_complete_notification_id);
        assertEquals("Download complete", shadowOf(done).getContentTitle());
        assertEquals("Downloaded Al-Fatiha by Reciter", shadowOf(done).getContentText());

        // A second download of a saved item only shows a toast.
        swipeAndTap(list, 0, 1, 4);
        assertEquals("This file was downloaded before", ShadowToast.getTextOfLatestToast());

        // Queueing baqara directly makes its download icon answer with the already-queued dialog
        // instead of starting a download.
        new DBManager(app).downloads_insert("Quran", "1", SERVER + "media/baqara.wav", "baqara.wav", "Al-Baqara", "Reciter");
        swipeAndTap(list, 1, 1, 4);
        AlertDialog queued = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This item is already in the downloads list", shadowOf(queued).getMessage().toString());
        queued.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        offline();
        // Offline, row 2 is refused with a toast and nothing is queued, so only the baqara row
        // remains.
        swipeAndTap(list, 2, 1, 4);
        assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new DBManager(app).downloads_count());
    }

    @Test
    public void addToPlaylistAsksForANameThenOffersTheList() {
        scItems audio = items("Quran", "1");
        SwipeMenuListView list = (SwipeMenuListView) audio.findViewById(R.id.lstvItems);
        swipeAndTap(list, 0, 3, 4);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edtxt_new_playlist_name) != null);
        Dialog newPlaylist = ShadowDialog.getLatestDialog();
        // Submitting an empty name shows the attention dialog and keeps the name dialog open.
        newPlaylist.findViewById(R.id.btn_add_new_playlist).performClick();
        AlertDialog attention = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please write the playlist name", shadowOf(attention).getMessage().toString());
        attention.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) newPlaylist.findViewById(R.id.edtxt_new_playlist_name)).setText("Morning");
        // With a name the dialog closes and exactly one playlist is stored.
        newPlaylist.findViewById(R.id.btn_add_new_playlist).performClick();
        assertFalse(newPlaylist.isShowing());

        ArrayList<AllPlaylistsItem> playlists = new DBManager(app).getAllPlaylists();
        assertEquals(1, playlists.size());
        assertEquals("Morning", playlists.get(0).getPlaylistName());
        int id = playlists.get(0).getID();

        // The second add offers a list of two choices while one playlist exists; tapping position
        // 0 adds the row to Morning, which already holds row 0 from its creation, so it ends with
        // two items.
        swipeAndTap(list, 1, 3, 4);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.allplaylists) != null);
        ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.allplaylists);
        assertEquals(2, choices.getCount());
        clickRow(choices, 0);

        // Each stored field of the second item is checked, so any column not copied from the row
        // fails.
        ArrayList<PlaylistItem> stored = new DBManager(app).getPlaylistItems_at_all_playlist_id(id);
        assertEquals(2, stored.size());
        PlaylistItem second = stored.get(1);
        assertEquals("Al-Baqara", second.getName());
        assertEquals("baqara.wav", second.getFileName());
        assertEquals(SERVER + "media/baqara.wav", second.getUrl());
        assertEquals("Quran", second.getCategoryName());
        assertEquals("1", second.getSubCategoryId());
        assertEquals("Reciter", second.getSpeakerName());
    }

    @Test
    public void playerBarAndNotificationControlAStreamedItem() {
        scItems audio = items("Quran", "1");
        View screen = audio.getWindow().getDecorView();
        String url = SERVER + "media/fatiha.wav";
        media(url, 12000);
        // Tapping a row streams it and shows the player bar.
        clickRow((ListView) audio.findViewById(R.id.lstvItems), 0);
        assertEquals(View.VISIBLE, visibility(audio, R.id.rlmediaplayer));
        assertEquals(View.GONE, visibility(audio, R.id.mediaplayerText));
        // Advancing 3500 ms of the 12000 ms item shows 0:03 of 0:12 and a progress of about 3500 /
        // 12000 = 29 percent; the 25 to 30 range allows for the position being read between ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03/0:12", text(screen, R.id.txtvsong_time));
        int progress = audio.songProgressBar.getProgress();
        assertTrue(String.valueOf(progress), progress >= 25 && progress <= 30);

        // Forward moves from 3500 to 8500 ms, a 5000 ms step; two backward steps from 8500 reach
        // 3500 and then would pass below zero, which lands on 0.
        audio.findViewById(R.id.imgvForward).performClick();
        idle();
        assertEquals(8500, service.mplayer.getCurrentPosition());
        audio.findViewById(R.id.imgvBackward).performClick();
        idle();
        audio.findViewById(R.id.imgvBackward).performClick();
        idle();
        assertEquals(0, service.mplayer.getCurrentPosition());

        // Play acts as a toggle here, pausing the running item and switching its icon.
        audio.findViewById(R.id.imgvPlay).performClick();
        assertFalse(service.mplayer.isPlaying());
        assertEquals(R.drawable.playicon, shadowOf(audio.findViewById(R.id.imgvPlay).getBackground()).getCreatedFromResId());
        audio.findViewById(R.id.imgvVolume).performClick();
        assertTrue(app.getSharedPreferences("com.cyralor.algamaa", 0).getBoolean("volume_muted", false));
        assertEquals(R.drawable.mute, shadowOf(audio.findViewById(R.id.imgvVolume).getBackground()).getCreatedFromResId());

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Global_Variables.player_notification_id);
        // The notification's remote view is inflated to check that its play button has a click
        // handler.
        View buttons = notification.contentView.apply(app, new FrameLayout(app));
        assertTrue(buttons.findViewById(R.id.imgvPlay_notify).hasOnClickListeners());
        // The host's part: the button's PendingIntent is delivered to the service's onStartCommand.
        PendingIntent playPause = PendingIntent.getService(app, 0, new Intent("com.cyralor.algamaa.ACTION_PLAY_PAUSE"), PendingIntent.FLAG_NO_CREATE);
        serviceController.withIntent(shadowOf(playPause).getSavedIntent()).startCommand(0, 1);
        assertTrue(service.mplayer.isPlaying());
        notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Global_Variables.player_notification_id);
        // Once resumed the notification is ongoing again.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Advancing 13 seconds runs past the 12 second length, so playing still means the item
        // looped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertTrue("a single item loops", service.mplayer.isPlaying());

        // remove_player releases the player and hides the bar.
        audio.remove_player(null);
        assertNull(service.mplayer);
        assertEquals(View.GONE, visibility(audio, R.id.rlmediaplayer));
    }

    @Test
    public void aDownloadedItemPlaysFromItsFile() throws Exception {
        scItems audio = items("Quran", "1");
        // The file is placed in the item's folder and the network is cut, so the item can only
        // play from the local file.
        downloaded("Quran/1/ikhlas.wav", 3000);
        offline();
        clickRow((ListView) audio.findViewById(R.id.lstvItems), 2);
        assertEquals("ikhlas.wav", service.player_media_file_name);
        assertTrue(service.mplayer.isPlaying());
        assertEquals(View.VISIBLE, visibility(audio, R.id.rlmediaplayer));
    }
}
