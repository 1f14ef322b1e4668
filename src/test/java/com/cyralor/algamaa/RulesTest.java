package com.cyralor.algamaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cyralor.AppClasses.DownloadItem;
import com.cyralor.AppClasses.PlaylistItem;
import com.cyralor.sqlite.DBManager;
import com.cyralor.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules under the screens: stored downloads and playlists, time arithmetic, shortened text, pushes. */
public class RulesTest extends AppTestBase {

    DBManager db() {
        return new DBManager(app);
    }

    static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item instanceof DownloadItem ? ((DownloadItem) item).getName() : ((PlaylistItem) item).getName());
        }
        return names;
    }

    static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    /** Eleven rows, so the cut at id 9 shows whether ids compare as numbers or as text ("10" < "9"). */
    @Test
    public void downloadsAfterAnIdAreTheLaterOnesInOrder() {
        long[] ids = new long[11];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = db().downloads_insert("Quran", "1", SERVER + "d" + (i + 1), "d" + (i + 1) + ".mp3", "d" + (i + 1), "Reciter");
        }
        ArrayList<DownloadItem> after = db().getAllDownloads_after_ID(ids[8]);
        assertEquals(list("d10", "d11"), names(after));
        assertEquals(ids[9], after.get(0).getID());
        assertEquals(SERVER + "d10", after.get(0).getUrl());
        assertEquals("Reciter", after.get(0).getSpeakerName());
        assertEquals(2, db().downloads_count_where_id_more_than(ids[8]));
        assertEquals(11, db().downloads_count_where_id_more_than(0));
        assertEquals(0, db().downloads_count_where_id_more_than(ids[10]));
        assertEquals(0, db().getAllDownloads_after_ID(ids[10]).size());
    }

    /** Two playlists whose items interleave by id, so a filter on id alone would mix them. */
    @Test
    public void playlistNeighboursStayWithinTheirPlaylist() {
        long one = db().allplaylist_insert("one");
        long two = db().allplaylist_insert("two");
        for (String item : new String[] {"1a", "2a", "1b", "2b", "1c", "2c", "1d"}) {
            db().playlist_insert("Quran", "1", SERVER + item, item + ".mp3", item, "Reciter", item.startsWith("1") ? one : two);
        }
        ArrayList<PlaylistItem> items = db().getPlaylistItems_at_all_playlist_id(one);
        assertEquals(list("1a", "1b", "1c", "1d"), names(items));
        long b = items.get(1).getID();
        long c = items.get(2).getID();

        assertEquals(list("1c", "1d"), names(db().getPlaylistItems_at_id_more_than_playlist_id_at_all_playlist_id(b, one)));
        assertEquals(list("1b", "1a"), names(db().getPlaylistItems_at_id_less_than_playlist_id_at_all_playlist_id(c, one)));
        assertEquals(list("2c"), names(db().getPlaylistItems_at_id_more_than_playlist_id_at_all_playlist_id(c, two)));

        PlaylistItem first = db().getPlaylistItem_at_playlist_id_first_at_all_playlist_id(two);
        PlaylistItem last = db().getPlaylistItem_at_playlist_id_last_at_all_playlist_id(two);
        assertEquals("2a", first.getName());
        assertEquals(SERVER + "2a", first.getUrl());
        assertEquals("2c", last.getName());
        assertEquals("2c.mp3", last.getFileName());

        PlaylistItem none = db().getPlaylistItem_at_playlist_id_last_at_all_playlist_id(two + 1);
        assertEquals(0, none.getID());
        assertEquals("", none.getName());
        assertEquals(0, db().getPlaylistItem_at_playlist_id_first_at_all_playlist_id(two + 1).getID());

        db().allPlaylists_delete(one);
        db().playlist_delete_where_all_playlist_id_equal(one);
        assertEquals(1, db().getAllPlaylists().size());
        assertEquals("two", db().getAllPlaylists().get(0).getPlaylistName());
        assertEquals(0, db().getPlaylistItems_at_all_playlist_id(one).size());
        assertEquals(list("2a", "2b", "2c"), names(db().getPlaylistItems_at_all_playlist_id(two)));
    }

    @Test
    public void timesAndPercentsAtTheirEdges() {
        Utilities u = new Utilities();
        assertEquals("0:00", u.milliSecondsToTimer(0));
        assertEquals("1:05", u.milliSecondsToTimer(65000));
        assertEquals("1:02:05", u.milliSecondsToTimer(3725000));
        assertEquals(50, u.getProgressPercentage(2000, 4000));
        assertEquals(0, u.getProgressPercentage(2000, 0));
        assertEquals(0, u.getProgressPercentage(2000, -1));
        assertEquals(2000, u.progressToTimer(50, 4000));
        // 100 x 10 h in ms is past Integer.MAX_VALUE (3 h is not, so it would not show an overflow).
        assertEquals(10 * 3600 * 1000, u.progressToTimer(100, 10 * 3600 * 1000));
    }

    @Test
    public void longTextIsCutToTheLimitWithDots() {
        scItems items = launch(scItems.class, new Intent(app, scItems.class).putExtra("scid", "1").putExtra("scname", "x"));
        String thirty = "abcdefghijklmnopqrstuvwxyz0123";
        assertEquals(thirty, items.make_txt_small(thirty));
        assertEquals(thirty.substring(0, 29) + "...", items.make_txt_small(thirty + "4"));
    }

    Intent push(String json) {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The refused pushes go first: the accepted ones after them show that delivery itself works. */
    @Test
    public void onlyPushesOfTypesOneToThreeWithAMessageOpenTheDialog() throws Exception {
        assertNull(push("{\"message\":\"hi\"}"));
        assertNull(push("{\"type\":\"1a\",\"message\":\"hi\"}"));
        assertNull(push("{\"type\":\"1\",\"message\":\"\"}"));
        assertNull(push("{\"type\":\"4\",\"message\":\"hi\"}"));

        Intent one = push("{\"type\":\"1\",\"message\":\"hello\"}");
        assertEquals(ParseDialogActivity.class.getName(), one.getComponent().getClassName());
        assertEquals(1, one.getIntExtra("type_of_parse", 0));
        assertEquals("hello", one.getStringExtra("message"));

        JSONObject item = new JSONObject().put("type", "2").put("message", "new item").put("url", SERVER + "media/baqara.wav")
                .put("category_name", "Holy Quran").put("sub_category_id", "7").put("name", "Al-Baqara").put("speaker_name", "Alafasy");
        Intent two = push(item.toString());
        assertEquals(2, two.getIntExtra("type_of_parse", 0));
        for (String key : new String[] {"message", "url", "category_name", "sub_category_id", "name", "speaker_name"}) {
            assertEquals(key, item.getString(key), two.getStringExtra(key));
        }

        Intent three = push("{\"type\":\"3\",\"message\":\"see\",\"url\":\"http://example.org/x\"}");
        assertEquals(3, three.getIntExtra("type_of_parse", 0));
        assertEquals("see", three.getStringExtra("message"));
        assertEquals("http://example.org/x", three.getStringExtra("url"));
    }
}
