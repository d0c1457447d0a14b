package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.download.DownloadRecord;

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
 * The downloads repository's rules that the list tests do not reach: paging through records of
 * equal creation time as DownloadActivity pages (20 a page, each next page after the last shown
 * record), and the first open migrating the legacy list.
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
        // of order.
        List<Long> expected = new ArrayList<>();
        for (long id = 41; id >= 1; id--) expected.add(id);
        List<Long> order = new ArrayList<>(expected);
        Collections.shuffle(order, new Random(4));
        for (long id : order) save(id, 1000 + id / 3, "v" + id + ".mp4", "", "completed", false, false);
        List<Boolean> hasMore = new ArrayList<>();
        assertEquals(expected, pageThrough(false, true, false, "", hasMore));
        assertEquals(Arrays.asList(true, true, false), hasMore);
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
