/*
 * Drives the downloads list screen through its row icons and its "Download all" button, with every
 * item queued under category Quran and sub-category 1, and checks the list, the count badge, the
 * saved bytes and the toasts. Stall is a local source that sends part of a file and then blocks on
 * a latch, which lets a test act while a download is in progress and then let it end. Closing a
 * Stall releases the latch and stops its server. Saved files are compared byte for byte with the
 * stub server's media folder.
 */
package com.cyralor.algamaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.cyralor.sqlite.DBManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The downloads screen, its queue, its "Download all" button and its row icons. */
public class DownloadsScreenTest extends AppTestBase {

    /** A media source that sends the headers and 1024 of 8192 bytes, then waits until released. */
    static final class Stall implements AutoCloseable {
        /**
         * Counted down by the test or by close; the handler waits on it for at most 15 seconds.
         */
        final CountDownLatch go = new CountDownLatch(1);
        final HttpServer server;

        Stall() throws IOException {
            // Port 0 lets the system choose a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/long.wav", ex -> {
                // The exchange is closed on every path; only 1024 + 100 = 1124 of the declared
                // 8192 bytes are ever sent, so the client always sees a cut-off body.
                try (ex) {
                    ex.sendResponseHeaders(200, 8192);
                    OutputStream body = ex.getResponseBody();
                    body.write(new byte[1024]);
                    body.flush();
                    // The result of await is ignored, so after the 15 seconds run out the handler
                    // goes on exactly as if released.
                    go.await(15, TimeUnit.SECONDS);
                    body.write(new byte[100]);
                    body.flush();
                } catch (IOException | InterruptedException e) {
                    // closing a short body ends the connection, as a dropped transfer does
                }
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/long.wav";
        }

        @Override
        public void close() {
            // Releasing first lets a blocked handler finish before stop(0) shuts the server down
            // without delay.
            go.countDown();
            server.stop(0);
        }
    }

    /**
     * Every row these tests queue uses Quran and 1, so all files land in that one folder.
     */
    File saved(String file) {
        return new File(Environment.getExternalStorageDirectory(), "Algamaa/Quran/1/" + file);
    }

    void queue(String url, String file, String name) {
        new DBManager(app).downloads_insert("Quran", "1", url, file, name, "Alafasy");
    }

    /**
     * The stub server's media URL is used, with the file name as both the URL's last segment and
     * the stored file name.
     */
    void queue(String file, String name) {
        queue(SERVER + "media/" + file, file, name);
    }

    /**
     * The adapter fills after launch, so the screen is returned only once the list shows the
     * expected row count.
     */
    DownloadsList open(int rows) {
        DownloadsList screen = launch(DownloadsList.class, new Intent(app, DownloadsList.class));
        waitForRows(screen.lstvDownloadsList, rows);
        return screen;
    }

    static String badge(DownloadsList screen) {
        return text(screen.getWindow().getDecorView(), R.id.imgvNumberDownload);
    }

    /**
     * Expected bytes come from the stub server's media folder, resolved against the working
     * directory.
     */
    static byte[] source(String file) throws IOException {
        return Files.readAllBytes(Paths.get("stubs/server/contentserver/media", file));
    }

    @Test
    public void queuedItemsAreListedAndOneIsDownloadedByItsIcon() throws IOException {
        queue("fatiha.wav", "Al-Fatiha");
        queue("ikhlas.wav", "Al-Ikhlas");
        DownloadsList screen = open(2);
        ListView list = screen.lstvDownloadsList;
        assertEquals("2", badge(screen));
        assertEquals("Al-Fatiha", rowText(list, 0, R.id.txtvItemName));
        assertEquals("Alafasy", rowText(list, 0, R.id.txtvSpeakerName));
        assertEquals("Al-Ikhlas", rowText(list, 1, R.id.txtvItemName));

        // The download icon fetches only this row; the wait also needs the single-item flag down,
        // so the file is complete before its bytes are compared.
        rowChild(list, 0, R.id.imgvDownload).performClick();
        waitUntil(() -> list.getCount() == 1 && !service.download_task_running_from_list);
        // Row 0's row is deleted once downloaded, which moves Al-Ikhlas to position 0 and drops
        // the badge from 2 to 1.
        assertArrayEquals(source("fatiha.wav"), Files.readAllBytes(saved("fatiha.wav").toPath()));
        assertEquals("Al-Ikhlas", rowText(list, 0, R.id.txtvItemName));
        assertEquals("1", badge(screen));

        // with nothing running, the remove icon just deletes the row
        rowChild(list, 0, R.id.imgvCancelRemoveDownload).performClick();
        waitUntil(() -> list.getCount() == 0);
        assertEquals("0", badge(screen));
        assertEquals(0, new DBManager(app).downloads_count());
    }

    @Test
    public void downloadAllFetchesEveryQueuedItemAndWithNoneSaysSo() throws IOException {
        String[] files = {"fatiha.wav", "baqara.wav", "ikhlas.wav"};
        for (String file : files) {
            queue(file, file);
        }
        DownloadsList screen = open(3);
        String none = app.getString(R.string.no_items_to_download);
        // The button is found by its visible label, read from the same string resource the layout
        // uses.
        View downloadAll = withText(screen.getWindow().getDecorView(), app.getString(R.string.download_all));

        downloadAll.performClick();
        // the run ends when it finds the queue empty, and says so
        waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        // The list empties only after the run has finished each row, and every saved file must
        // match its source exactly.
        waitUntil(() -> screen.lstvDownloadsList.getCount() == 0);
        for (String file : files) {
            assertArrayEquals(file, source(file), Files.readAllBytes(saved(file).toPath()));
        }
        assertEquals("0", badge(screen));
        assertFalse(service.download_task_running_from_list_process_all_items);

        ShadowToast.reset();
        // The reset sets the toast count to zero, so exactly one toast after clicking with an
        // empty queue shows the button only reports and starts nothing.
        downloadAll.performClick();
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(none, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void whileADownloadRunsRowsAskFirstAndRemovingTheRunningRowCancelsIt() throws IOException {
        // Closing the Stall on any exit releases its handler thread even if an assertion fails.
        try (Stall stall = new Stall()) {
            queue(stall.url(), "long.wav", "Long sermon");
            queue("fatiha.wav", "Al-Fatiha");
            queue("ikhlas.wav", "Al-Ikhlas");
            DownloadsList screen = open(3);
            ListView list = screen.lstvDownloadsList;
            File partial = saved("long.wav");
            rowChild(list, 0, R.id.imgvDownload).performClick();
            // 1024 bytes on disk means the download has started and is stalled at the handler's
            // wait.
            waitUntil(() -> partial.length() == 1024);
            assertEquals(View.VISIBLE, visibility(screen, R.id.rldownload));

            // Clicking download on another row while one runs asks first; the negative button
            // below leaves the running download alone.
            rowChild(list, 1, R.id.imgvDownload).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(ask.isShowing());
            assertEquals(app.getString(R.string.do_want_cancel_current_download_start_this_download),
                    shadowOf(ask).getMessage().toString());
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();

            // an idle row goes at once, the running download goes on
            rowChild(list, 2, R.id.imgvCancelRemoveDownload).performClick();
            waitUntil(() -> list.getCount() == 2);
            // Removing an idle row must not stop the download in progress.
            assertTrue(service.download_task_running_from_list);

            // The remove icon on the running row cancels it; the source is released afterwards so
            // the stalled read returns and the cancel can finish.
            rowChild(list, 0, R.id.imgvCancelRemoveDownload).performClick();
            stall.go.countDown();
            waitUntil(() -> list.getCount() == 1 && !service.download_task_running_from_list);
            // The part file is deleted, and Al-Fatiha is neither downloaded nor removed: a
            // single-row download does not go on to the next row, and the progress area is hidden
            // again.
            assertFalse(partial.exists());
            assertEquals("Al-Fatiha", rowText(list, 0, R.id.txtvItemName));
            assertEquals("1", badge(screen));
            assertFalse(saved("fatiha.wav").exists());
            assertEquals(View.GONE, visibility(screen, R.id.rldownload));
        }
    }

    @Test
    public void answeringYesSwitchesToTheChosenItemAndDropsThePartialFile() throws IOException {
        try (Stall stall = new Stall()) {
            queue(stall.url(), "long.wav", "Long sermon");
            queue("fatiha.wav", "Al-Fatiha");
            DownloadsList screen = open(2);
            ListView list = screen.lstvDownloadsList;
            File partial = saved("long.wav");
            rowChild(list, 0, R.id.imgvDownload).performClick();
            waitUntil(() -> partial.length() == 1024);

            rowChild(list, 1, R.id.imgvDownload).performClick();
            // The positive answer switches to Al-Fatiha; the source is released afterwards so the
            // old transfer can end.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            stall.go.countDown();
            waitUntil(() -> list.getCount() == 1 && !service.download_task_running_from_list);
            assertArrayEquals(source("fatiha.wav"), Files.readAllBytes(saved("fatiha.wav").toPath()));
            // the cancelled item stays queued, without a truncated copy that would pass for downloaded
            assertEquals("Long sermon", rowText(list, 0, R.id.txtvItemName));
            assertFalse(partial.exists());
        }
    }

    @Test
    public void aSourceThatIsNotThereShowsDownloadErrorAndLeavesTheQueue() {
        // The stub server has no nope.wav, so the request fails with a 404.
        queue("nope.wav", "Missing");
        queue("ikhlas.wav", "Al-Ikhlas");
        DownloadsList screen = open(2);
        ListView list = screen.lstvDownloadsList;
        rowChild(list, 0, R.id.imgvDownload).performClick();
        // The failed row is removed from the list, and the next row is not started, so Al-Ikhlas
        // stays queued and the badge drops to 1.
        waitUntil(() -> list.getCount() == 1 && !service.download_task_running_from_list);
        waitUntil(() -> app.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Al-Ikhlas", rowText(list, 0, R.id.txtvItemName));
        assertEquals("1", badge(screen));
        assertFalse(saved("nope.wav").exists());
    }
}
