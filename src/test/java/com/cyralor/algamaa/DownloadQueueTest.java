/*
 * Exercises the download service's queue end to end against local HTTP sources. Rows are inserted
 * through DBManager, one is started on the bound service, and each test waits until the table, the
 * service's running flags and the posted notifications settle. The helpers read the database again
 * on each call, so a waitUntil condition always sees the current rows. The tests cover a finished
 * row handing over to the next queued row, a 404 versus a path outside the app folder, and
 * cancelling the running row during a run over the whole list.
 */
package com.cyralor.algamaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.cyralor.AppClasses.DownloadItem;
import com.cyralor.sqlite.DBManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The download queue of Player_Download_Service, driven with the downloads list screen bound. */
public class DownloadQueueTest extends AppTestBase {

    /**
     * Launches the downloads list activity so the screen is bound while the service works; tests
     * that later read the count badge keep the returned activity.
     */
    DownloadsList screen() {
        return launch(DownloadsList.class, new Intent(app, DownloadsList.class));
    }

    /**
     * Inserts a queued row with a fixed speaker name and returns the id DBManager assigns, which
     * start and the id assertions then use.
     */
    long queue(String category, String subId, String url, String fileName, String name) {
        return new DBManager(app).downloads_insert(category, subId, url, fileName, name, "Speaker");
    }

    /**
     * Finds the row by id among all stored rows and passes its stored fields to the service's
     * download, so the service gets exactly what the table holds; an id with no row starts
     * nothing.
     */
    void start(long id) {
        for (DownloadItem row : new DBManager(app).getAllDownloads()) {
            if (row.getID() == id) {
                service.download(id, row.getCategoryName(), row.getSubCategoryId(), row.getUrl(),
                        row.getFileName(), row.getName(), row.getSpeakerName());
            }
        }
    }

    /**
     * Ids of every row still in the downloads table, in the order getAllDownloads returns them; an
     * empty list means the queue has drained.
     */
    List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (DownloadItem row : new DBManager(app).getAllDownloads()) {
            ids.add(row.getID());
        }
        return ids;
    }

    /**
     * Where the service is expected to write: external storage, then Algamaa, category,
     * sub-category and file name, so a sub-category made of ".." segments points outside the
     * Algamaa folder.
     */
    static File saved(String category, String subId, String fileName) {
        return new File(Environment.getExternalStorageDirectory(), "Algamaa/" + category + "/" + subId + "/" + fileName);
    }

    /** The item names in the "Download complete" notifications, in the order they were posted. */
    List<String> completions() {
        List<String> texts = new ArrayList<>();
        // Scans notification ids 980 to 989 in ascending order, so the result follows id order;
        // the second word of the text is taken as the name, which holds for the one-word names
        // used here, e.g. "Downloaded Khotba by Speaker" gives "Khotba".
        for (int id = 980; id < 990; id++) {
            Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
            if (n != null) {
                // Any notification found in that id range must be a completion notice, so another
                // kind posted there fails the test instead of being skipped.
                assertEquals("Download complete", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
                String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
                assertTrue(text, text.startsWith("Downloaded "));
                texts.add(text.split(" ")[1]);
            }
        }
        return texts;
    }

    @Test
    public void completionDeletesTheRowAndStartsTheNextQueuedRowByAscendingId() throws Exception {
        // The second file comes chunked, with no Content-Length.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> {
            // A response length of 0 makes the JDK server use chunked transfer encoding, so the
            // client gets no Content-Length and must read until the stream ends.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                Files.copy(Paths.get("stubs/server/contentserver/media/nasheed1.wav"), out);
            }
        });
        chunked.start();
        // Three rows in id order, with only the first started, so the other two are downloaded
        // only if each completion starts the next queued row by ascending id.
        long first = queue("Khotab", "7", SERVER + "media/khotba1.wav", "khotba1.wav", "Khotba");
        queue("Anasheed", "3", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/nasheed1.wav", "nasheed1.wav", "Nasheed");
        queue("Quran", "1", SERVER + "media/fatiha.wav", "fatiha.wav", "Fatiha");
        DownloadsList screen = screen();

        start(first);
        try {
            // All three conditions are awaited together because the row deletion, the running flag
            // and the third notification change at different moments.
            waitUntil(() -> ids().isEmpty() && !service.download_task_running && completions().size() == 3);
        } finally {
            // Stopping in finally frees the server's port even when the wait times out.
            chunked.stop(0);
        }

        // The sizes equal those of the source files, so every file, the chunked one included, was
        // written in full.
        assertEquals(23244, saved("Khotab", "7", "khotba1.wav").length());
        assertEquals(17644, saved("Anasheed", "3", "nasheed1.wav").length());
        assertEquals(9644, saved("Quran", "1", "fatiha.wav").length());
        assertEquals(List.of("Khotba", "Nasheed", "Fatiha"), completions());
        // The badge is updated after the rows are deleted, so it gets its own wait.
        waitUntil(() -> "0".equals(text(screen.getWindow().getDecorView(), R.id.imgvNumberDownload)));
    }

    @Test
    public void failureDeletesTheRowOn404ButKeepsItWhenThePathLeavesTheAppFolder() {
        // The stub server has no such file, so this request gets a 404.
        long missing = queue("Khotab", "7", SERVER + "media/nope.wav", "nope.wav", "Missing");
        screen();
        start(missing);
        waitUntil(() -> ShadowToast.getLatestToast() != null && !service.download_task_running);
        assertEquals("Download error", ShadowToast.getTextOfLatestToast());
        // On a 404 the row is deleted rather than kept for a retry, and no empty file is left at
        // the target path.
        assertEquals(List.of(), ids());
        assertFalse(saved("Khotab", "7", "nope.wav").exists());

        // A stored sub-category of "../../escape" resolves to <storage>/escape: the service must
        // refuse it with an IOException (code 2), which keeps the row for a retry.
        ShadowToast.reset();
        long escaping = queue("Khotab", "../../escape", SERVER + "media/fatiha.wav", "fatiha.wav", "Fatiha");
        start(escaping);
        waitUntil(() -> ShadowToast.getLatestToast() != null && !service.download_task_running);
        assertEquals("Download error", ShadowToast.getTextOfLatestToast());
        // The escaping row is the only id left (cast because row ids are ints), nothing appeared
        // under storage/escape, and no completion was posted.
        assertEquals(List.of((int) escaping), ids());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "escape").exists());
        assertEquals(List.of(), completions());
    }

    @Test
    public void removingTheRunningRowCancelsItDeletesThePartFileAndTheRunGoesOn() throws Exception {
        // Holds the slow source after its first 8192 bytes until the test has clicked cancel.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/slow.wav", ex -> {
            try (OutputStream out = ex.getResponseBody()) {
                // Declares 40000 bytes but sends 8192 and flushes, so the part file reaches
                // exactly 8192 bytes and stays there while the handler waits, for at most 10
                // seconds.
                ex.sendResponseHeaders(200, 40000);
                out.write(new byte[8192]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[40000 - 8192]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        slow.start();
        try {
            String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.wav";
            long stalled = queue("Anasheed", "9", url, "slow.wav", "Slow");
            queue("Quran", "1", SERVER + "media/fatiha.wav", "fatiha.wav", "Fatiha");
            DownloadsList screen = screen();
            ListView list = (ListView) screen.findViewById(R.id.lstvDownloadsList);
            waitForRows(list, 2);

            // The run-all flag is raised before download_all_list; the final wait checks that the
            // run clears it when it ends.
            service.start_download_all_items_process = true;
            service.download_all_list();
            File part = saved("Anasheed", "9", "slow.wav");
            // Reaching 8192 bytes proves the first row is running and stalled before it is
            // cancelled.
            waitUntil(() -> part.length() == 8192);
            assertEquals(stalled, service.current_download_id_from_list_process_all_items);

            // Row 0 is the stalled item; its cancel icon is clicked while it runs, and only then
            // is the source released so the blocked read can return.
            rowChild(list, 0, R.id.imgvCancelRemoveDownload).performClick();
            release.countDown();

            // The run must move on to the Fatiha row and finish with both of its flags down.
            waitUntil(() -> ids().isEmpty() && !service.start_download_all_items_process
                    && !service.download_task_running_from_list_process_all_items);
            assertFalse(part.exists());
            assertEquals(9644, saved("Quran", "1", "fatiha.wav").length());
            assertEquals(List.of("Fatiha"), completions());
            // The cancel flag has to be cleared after use, or a later download would be cancelled
            // by its leftover value.
            assertFalse(service.cancel_remove_download_from_list);
            waitUntil(() -> list.getAdapter().getCount() == 0);
        } finally {
            // Counting down again does nothing once the latch is at zero, but frees the handler
            // thread if an assertion failed before the release.
            release.countDown();
            slow.stop(0);
        }
    }
}
