package com.cyralor.algamaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyralor.sqlite.DBManager;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The playlists screen, and the items of one playlist. */
public class PlaylistScreensTest extends AppTestBase {

    static final Map<String, String> NAMES = Map.of("fatiha.wav", "Al-Fatiha", "baqara.wav", "Al-Baqara",
            "ikhlas.wav", "Al-Ikhlas", "khotba1.wav", "Friday sermon");
    static final Map<String, Integer> DURATIONS = Map.of("fatiha.wav", 3000, "baqara.wav", 4000,
            "ikhlas.wav", 5000, "khotba1.wav", 6000);

    long playlist(String name, String... files) {
        long id = new DBManager(app).allplaylist_insert(name);
        for (String file : files) {
            new DBManager(app).playlist_insert("Quran", "1", SERVER + "media/" + file, file, NAMES.get(file), "Alafasy", id);
            media(SERVER + "media/" + file, DURATIONS.get(file));
        }
        return id;
    }

    int itemCount(long playlist) {
        return new DBManager(app).getPlaylistItems_at_all_playlist_id(playlist).size();
    }

    AllPlaylists openPlaylists(int rows) {
        AllPlaylists screen = launch(AllPlaylists.class, new Intent(app, AllPlaylists.class));
        waitForRows(screen.lstvAllPlayListslist, rows);
        return screen;
    }

    PlaylistItems openItems(long playlist, String name, int rows) {
        PlaylistItems screen = launch(PlaylistItems.class, new Intent(app, PlaylistItems.class)
                .putExtra("playlist_allplaylists_id", (int) playlist).putExtra("playlist_allplaylists_name", name));
        waitForRows(screen.lstvPlaylistItemslist, rows);
        return screen;
    }

    static void tap(ListView list, int position, int id) {
        rowChild(list, position, id).performClick();
        idle();
    }

    /** Lets the clock run past the end of the item playing. */
    static void playThrough(String file) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS.get(file) + 200));
    }

    /** What the user sees and hears: the player bar with the item's name, and the service playing its source. */
    void assertPlaying(Activity screen, String file) {
        assertTrue(service.mplayer != null && service.mplayer.isPlaying());
        assertEquals(NAMES.get(file), service.player_media_name);
        assertEquals(View.VISIBLE, visibility(screen, R.id.rlmediaplayer));
        assertEquals(NAMES.get(file), text(screen.getWindow().getDecorView(), R.id.txtvspoken_item_name));
    }

    void assertStopped(Activity screen) {
        assertNull(service.mplayer);
        assertEquals(View.GONE, visibility(screen, R.id.rlmediaplayer));
    }

    @Test
    public void playlistsAreListedAndAddedThroughTheDialog() {
        playlist("Morning", "fatiha.wav");
        playlist("Empty");
        AllPlaylists screen = openPlaylists(2);
        ListView list = screen.lstvAllPlayListslist;
        assertEquals("Morning", rowText(list, 0, R.id.txtvItemName));
        assertEquals("Empty", rowText(list, 1, R.id.txtvItemName));
        assertEquals(View.VISIBLE, rowChild(list, 0, R.id.imgvPlayListPlay111).getVisibility());
        assertEquals(View.INVISIBLE, rowChild(list, 1, R.id.imgvPlayListPlay111).getVisibility());

        withText(screen.getWindow().getDecorView(), app.getString(R.string.add_new_playlist)).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.btn_add_new_playlist).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attention", shadowOf(ask).getTitle().toString());
        assertEquals("Please write the playlist name", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(add.isShowing());

        ((EditText) add.findViewById(R.id.edtxt_new_playlist_name)).setText("Evening");
        add.findViewById(R.id.btn_add_new_playlist).performClick();
        assertFalse(add.isShowing());
        waitForRows(list, 3);
        assertEquals("Evening", rowText(list, 2, R.id.txtvItemName));
        assertEquals("Evening", new DBManager(app).getAllPlaylists().get(2).getPlaylistName());
    }

    @Test
    public void playAllPlaysTheFirstItemAndTheNextWhenItEnds() {
        long id = playlist("Morning", "fatiha.wav", "baqara.wav", "ikhlas.wav");
        AllPlaylists screen = openPlaylists(1);
        tap(screen.lstvAllPlayListslist, 0, R.id.imgvPlayListPlay111);
        assertPlaying(screen, "fatiha.wav");
        assertEquals(id, service.player_allplaylists_id);

        playThrough("fatiha.wav");
        assertPlaying(screen, "baqara.wav");
    }

    @Test
    public void nextAndPreviousWrapAroundAndTheLastItemEndsThePlaylist() {
        playlist("Morning", "fatiha.wav", "baqara.wav", "ikhlas.wav");
        AllPlaylists screen = openPlaylists(1);
        tap(screen.lstvAllPlayListslist, 0, R.id.imgvPlayListPlay111);
        // "+" is next, "-" previous
        for (String step : new String[] {"+baqara.wav", "+ikhlas.wav", "+fatiha.wav", "-ikhlas.wav", "-baqara.wav", "+ikhlas.wav"}) {
            if (step.startsWith("+")) {
                service.next_mp3();
            } else {
                service.previous_mp3();
            }
            idle();
            assertPlaying(screen, step.substring(1));
        }
        playThrough("ikhlas.wav");
        assertStopped(screen);
    }

    @Test
    public void offlineItemsWithoutADownloadedCopyAreSkippedToOnesWithACopy() throws IOException {
        playlist("Morning", "fatiha.wav", "baqara.wav", "ikhlas.wav", "khotba1.wav");
        downloaded("Quran/1/baqara.wav", DURATIONS.get("baqara.wav"));
        downloaded("Quran/1/khotba1.wav", DURATIONS.get("khotba1.wav"));
        offline();
        AllPlaylists screen = openPlaylists(1);

        tap(screen.lstvAllPlayListslist, 0, R.id.imgvPlayListPlay111);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Skipped Al-Fatiha"));
        assertPlaying(screen, "baqara.wav");
        assertEquals("baqara.wav", service.player_media_file_name);

        playThrough("baqara.wav");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Skipped Al-Ikhlas"));
        assertPlaying(screen, "khotba1.wav");

        playThrough("khotba1.wav");
        assertStopped(screen);
    }

    @Test
    public void deletingAPlaylistStopsThePlayerOnlyWhenItPlaysThatPlaylist() {
        long morning = playlist("Morning", "fatiha.wav", "baqara.wav");
        long evening = playlist("Evening", "ikhlas.wav");
        AllPlaylists screen = openPlaylists(2);
        ListView list = screen.lstvAllPlayListslist;
        tap(list, 0, R.id.imgvPlayListPlay111);

        tap(list, 1, R.id.imgvStopRemovePlaylist);
        waitUntil(() -> list.getCount() == 1);
        assertEquals(0, itemCount(evening));
        assertPlaying(screen, "fatiha.wav");

        tap(list, 0, R.id.imgvStopRemovePlaylist);
        waitUntil(() -> list.getCount() == 0);
        assertEquals(0, itemCount(morning));
        assertStopped(screen);
    }

    @Test
    public void tappingAPlaylistOpensItsItemsAndAnEmptyOneSaysSo() {
        long morning = playlist("Morning", "fatiha.wav", "baqara.wav");
        playlist("Empty");
        AllPlaylists screen = openPlaylists(2);
        ListView list = screen.lstvAllPlayListslist;

        clickRow(list, 1);
        assertEquals("There are no items in this playlist", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedActivity());

        clickRow(list, 0);
        Intent next = shadowOf(app).peekNextStartedActivity();
        assertEquals(morning, next.getIntExtra("playlist_allplaylists_id", -1));
        assertEquals("Morning", next.getStringExtra("playlist_allplaylists_name"));
        assertTrue(screen.isFinishing());
        PlaylistItems items = follow(PlaylistItems.class);
        assertEquals("Playlist: Morning", text(items.getWindow().getDecorView(), R.id.txtvHeader));
        waitForRows(items.lstvPlaylistItemslist, 2);
    }

    @Test
    public void playlistItemsAreListedOnePlaysAndBackReturnsToThePlaylists() {
        long morning = playlist("Morning", "fatiha.wav", "baqara.wav");
        playlist("Evening", "ikhlas.wav");
        PlaylistItems screen = openItems(morning, "Morning", 2);
        ListView list = screen.lstvPlaylistItemslist;
        assertEquals(2, list.getCount());
        assertEquals("Al-Fatiha", rowText(list, 0, R.id.txtvItemName));
        assertEquals("Al-Baqara", rowText(list, 1, R.id.txtvItemName));
        assertEquals("Alafasy", rowText(list, 1, R.id.txtvSpeakerName));

        tap(list, 1, R.id.imgvPlayListItemPlay);
        assertPlaying(screen, "baqara.wav");
        assertEquals(SERVER + "media/baqara.wav", service.player_media_url);
        assertEquals("Alafasy", text(screen.getWindow().getDecorView(), R.id.txtvspeaker_name));
        assertEquals(2, service.player_running_cases);
        assertEquals(morning, service.player_allplaylists_id);
        assertEquals(new DBManager(app).getPlaylistItems_at_all_playlist_id(morning).get(1).getID(), service.player_playlist_id);

        screen.onBackPressed();
        assertEquals(AllPlaylists.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deletingAnItemStopsThePlayerOnlyWhenItIsTheOnePlaying() {
        long morning = playlist("Morning", "fatiha.wav", "baqara.wav", "ikhlas.wav");
        PlaylistItems screen = openItems(morning, "Morning", 3);
        ListView list = screen.lstvPlaylistItemslist;
        tap(list, 0, R.id.imgvPlayListItemPlay);

        tap(list, 1, R.id.imgvStopRemovePlaylistItem);
        waitUntil(() -> list.getCount() == 2);
        assertEquals("Al-Ikhlas", rowText(list, 1, R.id.txtvItemName));
        assertPlaying(screen, "fatiha.wav");

        tap(list, 0, R.id.imgvStopRemovePlaylistItem);
        waitUntil(() -> list.getCount() == 1);
        assertEquals("Al-Ikhlas", rowText(list, 0, R.id.txtvItemName));
        assertEquals(1, itemCount(morning));
        assertStopped(screen);
    }
}
