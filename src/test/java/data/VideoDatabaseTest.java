package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.download.ByteRange;
import app.download.DownloadRecord;
import app.download.MarkSelection;
import app.download.MediaUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The downloads repository as its callers use it: DownloadActivity's list loads (LoadItemsTask's
 * first page, LoadDownloadsTask's next page after the last shown record, 20 a page), the search
 * and favourites filters, the batch delete of MediaUtils.deleteDownloads, the players and the
 * engine reading a record with its segments, and the first open migrating the legacy list.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDatabaseTest {
    private Application app;
    private VideoDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new VideoDatabase(app, 7);
    }

    private DownloadRecord save(long id, long createdAt, String name, String title, String status,
                                boolean otherFile, boolean favorite) {
        DownloadRecord record = new DownloadRecord();
        record.id = id;
        record.createdAt = createdAt;
        record.fileName = name;
        record.pageTitle = title;
        record.status = status;
        record.otherFile = otherFile;
        record.favorite = favorite;
        db.save(record);
        return record;
    }

    /** Pages as DownloadActivity does: the first page, then each next page after its last item. */
    private List<Long> pageThrough(boolean otherFile, boolean completed, boolean favorites, String query,
                                   List<Boolean> hasMore) {
        List<Long> ids = new ArrayList<>();
        DownloadRecord last = null;
        do {
            LoadResult page = db.loadPage(otherFile, completed, favorites, query, 20, last);
            assertTrue(page.items.size() <= 20);
            for (DownloadRecord record : page.items) ids.add(record.id);
            hasMore.add(page.hasMore);
            last = page.items.isEmpty() ? null : page.items.get(page.items.size() - 1);
            if (!page.hasMore) break;
        } while (last != null);
        return ids;
    }

    private static List<Long> ids(long... values) {
        List<Long> list = new ArrayList<>();
        for (long value : values) list.add(value);
        return list;
    }

    @Test
    public void pagesNewestFirstAcrossEqualCreationTimes() {
        // 41 downloaded videos, three to each creation time (so pages end inside a group), saved out
        // of order; rows of the other tabs (still downloading, other files) stay out of the list.
        List<Long> expected = new ArrayList<>();
        for (long id = 41; id >= 1; id--) expected.add(id);
        List<Long> order = new ArrayList<>(expected);
        Collections.shuffle(order, new Random(4));
        for (long id : order) save(id, 1000 + id / 3, "v" + id + ".mp4", "", "completed", false, false);
        save(100, 5000, "busy.mp4", "", "downloading", false, false);
        save(101, 5000, "doc.pdf", "", "completed", true, false);
        List<Boolean> hasMore = new ArrayList<>();
        assertEquals(expected, pageThrough(false, true, false, "", hasMore));
        assertEquals(Arrays.asList(true, true, false), hasMore);

        // Exactly one full page: no further page is announced.
        db.delete(ids(41));
        hasMore.clear();
        assertEquals(expected.subList(1, 41), pageThrough(false, true, false, "", hasMore));
        assertEquals(Arrays.asList(true, false), hasMore);
        assertEquals(ids(100), pageThrough(false, false, false, "", hasMore));
        assertEquals(ids(101), pageThrough(true, true, false, "", hasMore));
    }

    @Test
    public void searchMatchesNameOrPageTitleWithinTabAndFavourites() {
        save(1, 10, "Holiday Clip.mp4", "Beach", "completed", false, false);
        save(2, 20, "b.mp4", "Our HOLIDAY trip", "completed", false, true);
        save(3, 30, "c.mp4", "Work", "completed", false, true);
        save(4, 40, "holiday-live.mp4", "", "downloading", false, true);
        save(5, 50, "holiday.pdf", "", "completed", true, true);
        save(6, 60, "Ünïcode ÄÖ.mp4", "Straße", "completed", false, false);
        List<Boolean> more = new ArrayList<>();

        // The query is typed by the user: case and surrounding blanks do not matter.
        assertEquals(ids(2, 1), pageThrough(false, true, false, "  HoliDay ", more));
        assertEquals(ids(2), pageThrough(false, true, true, "holiday", more));
        assertEquals(ids(3, 2), pageThrough(false, true, true, "", more));
        assertEquals(ids(4), pageThrough(false, false, false, "holiday", more));
        assertEquals(ids(5), pageThrough(true, true, true, "HOLIDAY", more));
        assertEquals(ids(6), pageThrough(false, true, false, "äö", more));
        assertEquals(ids(6), pageThrough(false, true, false, "straße", more));

        // Unmarking a favourite and renaming save the record again: one row, new summary columns.
        DownloadRecord record = db.findById(2);
        record.favorite = false;
        record.fileName = "renamed.mp4";
        record.pageTitle = "";
        db.save(record);
        assertEquals(ids(3), pageThrough(false, true, true, "", more));
        assertEquals(ids(1), pageThrough(false, true, false, "holiday", more));
        assertEquals(ids(2), pageThrough(false, true, false, "RENAMED", more));
        assertEquals(6, db.getAll().size());
    }

    @Test
    public void batchDeleteRemovesOnlyCompletedRowsOfTheTab() throws Exception {
        assertFalse(db.hasItems(false, true));
        File file = new File(app.getFilesDir(), "kept.mp4");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        DownloadRecord withFile = save(1, 10, "kept.mp4", "", "completed", false, false);
        withFile.localPath = file.getAbsolutePath();
        db.save(withFile);
        save(2, 20, "b.mp4", "", "completed", false, true);
        save(3, 30, "c.mp4", "", "downloading", false, false);
        save(4, 40, "d.pdf", "", "completed", true, false);
        save(5, 50, "e.mp4", "", "completed", false, false);
        assertTrue(db.hasItems(false, true));
        assertTrue(db.hasItems(false, false));
        assertTrue(db.hasItems(true, true));
        assertFalse(db.hasItems(true, false));

        // The list's batch delete without files: unknown id 99 is passed over, the running download
        // and the other-file row are refused.
        List<Integer> progress = new ArrayList<>();
        MarkSelection result = MediaUtils.deleteDownloads(app, ids(1, 2, 3, 4, 99), false, false, progress::add);
        assertEquals(2, result.start);
        assertEquals(2, result.end);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), progress);
        assertNull(db.findById(1));
        assertNull(db.findById(2));
        assertTrue(file.exists());
        List<Boolean> more = new ArrayList<>();
        assertEquals(ids(5), pageThrough(false, true, false, "", more));
        assertEquals(ids(3), pageThrough(false, false, false, "", more));
        assertEquals(ids(4), pageThrough(true, true, false, "", more));

        db.delete(ids(5));
        assertFalse(db.hasItems(false, true));
        assertTrue(db.hasItems(false, false));
    }

    @Test
    public void payloadKeepsSegmentsWhilePagesReadTheSummary() {
        DownloadRecord record = save(7, 70, "part.mp4", "Page", "downloading", false, false);
        record.url = "https://example.test/v.m3u8";
        record.totalBytes = 300;
        record.segments.add(new ByteRange(0, 99, 60));
        record.segments.add(new ByteRange(100, 299, 150));
        db.save(record);

        // What the engine and the players read back: the whole record with its segments.
        DownloadRecord stored = db.findById(7);
        assertEquals(2, stored.segments.size());
        assertEquals(100, stored.segments.get(1).start);
        assertEquals(299, stored.segments.get(1).end);
        assertEquals(2, db.getAll().get(0).segments.size());
        // The list gets the record without them.
        DownloadRecord listed = db.loadPage(false, false, false, "", 20, null).items.get(0);
        assertEquals("part.mp4", listed.fileName);
        assertEquals(300, listed.totalBytes);
        assertTrue(listed.segments.isEmpty());
    }

    @Test
    public void firstOpenMigratesTheLegacyList() throws Exception {
        // A fresh application whose old version kept the list in preferences.
        app.getSharedPreferences("downloads", 0).edit().putString("items", "not json").commit();
        try {
            new VideoDatabase(app, 7).getAll();
            fail("a list that cannot be read aborts the migration");
        } catch (IllegalStateException expected) {
        }
        assertEquals("not json", app.getSharedPreferences("downloads", 0).getString("items", null));

        app.getSharedPreferences("downloads", 0).edit().putString("items", "[{\"id\":2,\"createdAt\":5,"
                + "\"status\":\"completed\",\"favorite\":true,\"pageTitle\":\"Old Page\","
                + "\"segments\":[{\"start\":0,\"end\":9,\"downloaded\":10}]},"
                + "{\"id\":3,\"createdAt\":9,\"fileName\":\"second.mp4\",\"status\":\"completed\"}]").commit();
        VideoDatabase migrated = new VideoDatabase(app, 7);
        assertEquals(10, migrated.findById(2).getDownloadedTotal());
        List<Boolean> more = new ArrayList<>();
        assertEquals(ids(3, 2), pageThrough(false, true, false, "", more));
        assertEquals(ids(2), pageThrough(false, true, true, "old page", more));
    }
}
