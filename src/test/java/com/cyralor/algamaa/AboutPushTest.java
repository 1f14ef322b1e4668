/*
 * Tests the About screen and push handling on the hosted app. A push is simulated by broadcasting
 * the receive intent with a JSON payload, then launching the dialog activity the app started.
 * Types 1, 2 and 3 are checked: a plain message, an item to play and a link to open. One test
 * plays a pushed item from its downloaded copy with the network off.
 */
package com.cyralor.algamaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;

/** The About screen, and the dialog a push message opens. */
public class AboutPushTest extends AppTestBase {

    @Test
    public void aboutShowsItsTextWithThePlayerBar() {
        // A track is started on the items screen first, so the About screen has a playing player
        // bar to show.
        scItems items = launch(scItems.class, new Intent(app, scItems.class).putExtra("scid", "3").putExtra("scname", "Maher Zain"));
        ListView list = (ListView) items.findViewById(R.id.lstvItems);
        waitForRows(list, 2);
        // Registers the file's duration before the tap, so Robolectric's player can prepare it.
        media(SERVER + "media/nasheed1.wav", 5000);
        clickRow(list, 0);

        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        // Row 4 of the category list opens About.
        clickRow((ListView) main.findViewById(R.id.lstvCategory), 4);
        AboutUs about = follow(AboutUs.class);
        assertTrue(shadowOf(about.getWindow().getDecorView()).innerText().contains("Algamaa plays recitations of the Holy Quran"));
        assertEquals(about, service.AboutUsAct);
        assertEquals(View.VISIBLE, visibility(about, R.id.rlmediaplayer));
        // The track is playing, so this tap pauses it and the button shows the play icon.
        about.findViewById(R.id.imgvPlay).performClick();
        assertEquals(false, service.mplayer.isPlaying());
        assertEquals(R.drawable.playicon, shadowOf(about.findViewById(R.id.imgvPlay).getBackground()).getCreatedFromResId());
    }

    ParseDialogActivity push(String json) {
        // Uses Parse's push receive action with the JSON under com.parse.Data; idle lets the
        // receiver start the dialog, which follow then launches.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
        idle();
        return follow(ParseDialogActivity.class);
    }

    @Test
    public void pushTypesShowTheMessagePlayOrOpenTheUrl() {
        ParseDialogActivity shown = push("{\"type\":\"1\",\"message\":\"Welcome\"}");
        assertEquals("Welcome", text(shown.getWindow().getDecorView(), R.id.txtvMessage));
        // A type 1 message has no link, so the open button is hidden.
        assertEquals(View.GONE, visibility(shown, R.id.btnOpenUrl));
        shown.findViewById(R.id.btnCloseDialog).performClick();
        assertTrue(shown.isFinishing());

        ParseDialogActivity link = push("{\"type\":\"3\",\"message\":\"New site\",\"url\":\"https://example.org/news\"}");
        link.findViewById(R.id.btnOpenUrl).performClick();
        // The link button starts an ACTION_VIEW for the pushed url.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/news", opened.getDataString());

        String url = SERVER + "media/nasheed1.wav";
        media(url, 5000);
        ParseDialogActivity play = push("{\"type\":\"2\",\"message\":\"Listen\",\"url\":\"" + url
                + "\",\"category_name\":\"Anasheed\",\"sub_category_id\":\"3\",\"name\":\"Insha Allah\",\"speaker_name\":\"Maher Zain\"}");
        assertEquals(8, service.activityNo);
        assertEquals(url, service.player_media_url);
        assertTrue(service.mplayer.isPlaying());
        assertEquals(View.VISIBLE, visibility(play, R.id.rlmediaplayer));
        assertEquals("Insha Allah", text(play.getWindow().getDecorView(), R.id.txtvspoken_item_name));
    }

    @Test
    public void pushedItemPlaysItsDownloadedCopyOffline() throws Exception {
        // The copy sits under folders named by the push's category_name and sub_category_id, and
        // offline() leaves only that copy to play.
        downloaded("Anasheed/3/nasheed2.wav", 4000);
        offline();
        push("{\"type\":\"2\",\"message\":\"Listen\",\"url\":\"" + SERVER + "media/nasheed2.wav"
                + "\",\"category_name\":\"Anasheed\",\"sub_category_id\":\"3\",\"name\":\"Insha Allah\",\"speaker_name\":\"Maher Zain\"}");
        assertEquals("nasheed2.wav", service.player_media_file_name);
        assertTrue(service.mplayer.isPlaying());
    }
}
