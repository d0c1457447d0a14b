/*
 * Robolectric tests that drive DownloadActivity through user paths over records saved in the
 * VideoDatabase repository. Each test saves records with save(), with or without a file, then
 * opens the activity through open(), from a plain intent or from a DownloadService notification.
 * The helpers then lay out the ListView, find rows by their text, tap menus, sheets and dialog
 * buttons, and check the rows, toasts, started intents and repository state. Loads, imports,
 * thumbnails and the service work off the main thread, so settle() and waitFor() keep running the
 * main looper and polling until that work is done. setUp clears the static state a previous test
 * could leave, and tearDown releases the latch, the service and the local server.
 */
package com.lannetra.videoload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.download.DownloadRecord;
import app.download.ItemViewHolder;
import app.download.LocalImportTask;
import app.download.UiUtils;
import com.cjcj.videoload.R;
import data.VideoDatabase;
import testsupport.LocalServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** DownloadActivity started as the app starts it, over records in the real repository. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private Application app;
    private VideoDatabase repo;
    private File dir;
    private LocalServer server;
    /**
     * Set only by tests that run DownloadService; tearDown destroys it when present.
     */
    private ServiceController<DownloadService> service;
    // Holds the server answer back in startNowThenPauseFromTheRowAsTheServiceAnswers; opened in tearDown too, so a failing test leaves no thread waiting.
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same repository the activity reads, so records saved here show up in its list and
        // its writes can be checked with findById.
        repo = new VideoDatabase(app, 7);
        // Record files go here; its path also appears in the share toast and the item-info dialog
        // checked below.
        dir = new File(app.getFilesDir(), "imports");
        dir.mkdirs();
        // These statics outlive one test in the same process, so each is reset to keep earlier
        // tests from changing the lock, import or queue state a later test sees.
        UiUtils.unlocked = false;
        LocalImportTask.running.set(false);
        DownloadService.queuedIds.clear();
        DownloadService.activeIds.clear();
    }

    @After
    public void tearDown() {
        gate.countDown();
        // Either may be null, because only some tests create a service or a server.
        if (service != null) service.destroy();
        if (server != null) server.close();
    }

    // ---- main uses ----

    @Test
    public void listFromTheNotificationShowsProgressFollowsUpdatesAndLoadsThumbnails() throws Exception {
        DownloadRecord running = save(1, "downloading", "Running.mp4", false);
        DownloadRecord done = save(2, "completed", "Done.mp4", true);
        // The frame is registered for the completed file's data source at time 0 with a 320x180
        // size; its 32 px width is checked once the thumbnail loads.
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(done.localPath), 0, 320, 180, frame);
        service = Robolectric.buildService(DownloadService.class).create();
        // Opens the activity with the intent wrapped in the notification's content PendingIntent,
        // as a tap on the notification would.
        DownloadActivity a = open(shadowOf(service.get().buildNotification(running).contentIntent).getSavedIntent());

        ItemViewHolder row = (ItemViewHolder) only(rows(a)).getTag();
        assertEquals("Running.mp4", row.title.getText().toString());
        // save() without a file leaves 250 of 1000 bytes, and the row shows both counts.
        assertEquals("250 B / 1000 B", row.path.getText().toString());

        // The new byte count reaches the row only after it is saved, the update is broadcast and
        // settle() lets the scheduled refresh run.
        running.downloadedBytes = 500;
        repo.save(running);
        service.get().broadcastUpdate();
        settle(a);
        assertEquals("500 B / 1000 B", ((ItemViewHolder) only(rows(a)).getTag()).path.getText().toString());

        // The right tab lists completed records, so only Done.mp4 remains and the running download
        // drops out.
        a.rightTab.performClick();
        settle(a);
        View doneRow = only(rows(a));
        assertNotNull(find(doneRow, "Done.mp4"));
        // The thumbnail is made in the background, so the test waits until its path is stored and
        // then until the ImageView switches to CENTER_CROP.
        waitFor(() -> !repo.findById(2).thumbnailPath.isEmpty());
        // The thumbnail is the first child of the row's first child.
        ImageView thumb = (ImageView) ((ViewGroup) ((ViewGroup) doneRow).getChildAt(0)).getChildAt(0);
        waitFor(() -> thumb.getScaleType() == ImageView.ScaleType.CENTER_CROP);
        assertEquals(frame.getWidth(), ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        assertTrue(new File(repo.findById(2).thumbnailPath).isFile());
    }

    @Test
    public void searchFiltersTheDownloadedVideos() throws Exception {
        save(1, "completed", "Cat video.mp4", true);
        save(2, "completed", "Dog clip.mp4", true);
        save(3, "completed", "cat dance.mp4", true);
        DownloadActivity a = open(fromBrowser());
        assertEquals(3, rows(a).size());

        // Taps the view inside rightTab that shows this text or content description, or the
        // nearest parent of it that has a click listener.
        click(a.rightTab, a.getString(R.string.search_downloaded));
        a.bottomBar.searchField.setText("CAT");
        settle(a);
        // The search is case-insensitive: "CAT" matches both cat titles and drops Dog. Record 3
        // has the later createdAt (1_000_003), so it comes before record 1.
        assertEquals(List.of("cat dance.mp4", "Cat video.mp4"), titles(a));

        click(a.bottomBar, a.getString(R.string.close_download_search));
        settle(a);
        assertEquals(3, rows(a).size());
    }

    @Test
    public void favouriteAnItemThenFilterOnFavourites() throws Exception {
        save(1, "completed", "One.mp4", true);
        save(2, "completed", "Two.mp4", true);
        DownloadActivity a = open(fromBrowser());

        // A menu action saves the flag straight to the repository and confirms it with a toast.
        menu(a, "One.mp4", R.string.special_favorite);
        assertTrue(repo.findById(1).favorite);
        assertEquals(a.getString(R.string.marked_special_favorite), ShadowToast.getTextOfLatestToast());

        a.favoriteButton.performClick();
        settle(a);
        assertEquals(List.of("One.mp4"), titles(a));
    }

    @Test
    public void openingAVideoPlaysItAndAMissingFileOpensItsPage() throws Exception {
        save(1, "completed", "Here.mp4", true);
        DownloadRecord gone = save(2, "completed", "Gone.mp4", false);
        DownloadActivity a = open(fromBrowser());

        // A row with an existing file opens the player with the record id.
        row(a, "Here.mp4").performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1L, play.getLongExtra("download_id", -1));

        // A record whose file is absent shows the missing-source text, and tapping it opens
        // MainActivity at the record's page URL.
        View missing = row(a, "Gone.mp4");
        assertNotNull(find(missing, a.getString(R.string.source_missing_go_to_website)));
        missing.performClick();
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(gone.pageUrl, page.getStringExtra("open_url"));
    }

    @Test
    public void startNowThenPauseFromTheRowAsTheServiceAnswers() throws Exception {
        server = new LocalServer();
        // The handler blocks on gate until tearDown releases it, so the download stays open and
        // never completes while the test toggles it.
        server.handle("/slow.mp4", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        DownloadRecord item = save(5, "paused", "Slow.mp4", false);
        item.url = server.url("/slow.mp4");
        repo.save(item);
        DownloadActivity a = open(fromBrowser());
        ItemViewHolder row = (ItemViewHolder) only(rows(a)).getTag();
        // The record starts paused, so the row offers a resume.
        assertEquals(a.getString(R.string.paused), row.status.getText().toString());

        // Until the service answers, the row shows waiting_to_download and disables its toggle, so
        // it cannot be tapped twice.
        row.toggle.performClick();
        assertFalse(row.toggle.isEnabled());
        assertEquals(a.getString(R.string.waiting_to_download), row.status.getText().toString());
        // Robolectric records the started service intent instead of delivering it, so the test
        // builds the service from it by hand.
        Intent startNow = shadowOf(app).getNextStartedService();
        assertEquals("com.lannetra.videoload.START_DOWNLOAD_NOW", startNow.getAction());
        service = Robolectric.buildService(DownloadService.class, startNow).create().startCommand(0, 1);
        // The id leaves pausedStates when the service's update broadcast carries command_done
        // (AudioNoisyReceiver kind 1). Only then is the toggle enabled again.
        waitFor(() -> { settle(a); return a.pausedStates.isEmpty() && DownloadService.isQueued(5); });
        row = (ItemViewHolder) only(rows(a)).getTag();
        assertTrue(row.toggle.isEnabled());

        // The server is still held, so the status stays at downloading long enough for the pause
        // below.
        waitFor(() -> { settle(a); return "downloading".equals(repo.findById(5).status); });
        row = (ItemViewHolder) only(rows(a)).getTag();
        row.toggle.performClick();
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals("com.lannetra.videoload.TOGGLE_DOWNLOAD", pause.getAction());
        // The same service instance gets the pause as its second command.
        service.withIntent(pause).startCommand(0, 2);
        // Both the cleared pending state and the saved paused status are awaited, so the row is
        // checked only after the whole round trip.
        waitFor(() -> { settle(a); return a.pausedStates.isEmpty() && "paused".equals(repo.findById(5).status); });
        settle(a);
        row = (ItemViewHolder) only(rows(a)).getTag();
        assertEquals(a.getString(R.string.paused), row.status.getText().toString());
        assertTrue(row.toggle.isEnabled());
    }

    @Test
    public void failureDetailsOfferDownloadAgain() throws Exception {
        DownloadRecord failed = save(6, "failed", "Broken.mp4", false);
        // errorDetails and errorAt feed the details dialog. Its message starts with the details, a
        // blank line and "Failed at ", and the time's format is not checked.
        failed.errorDetails = "HTTP 403 from the server";
        failed.errorAt = 1_700_000_000_000L;
        repo.save(failed);
        DownloadActivity a = open(fromBrowser());

        ItemViewHolder row = (ItemViewHolder) only(rows(a)).getTag();
        assertEquals(a.getString(R.string.download_failed), row.status.getText().toString());
        row.status.performClick();
        AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(details).getMessage().toString().startsWith("HTTP 403 from the server\n\nFailed at "));
        // Download again goes to the service as the same TOGGLE_DOWNLOAD action used for pause and
        // resume, carrying the record id.
        press(details, AlertDialog.BUTTON_POSITIVE);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("com.lannetra.videoload.TOGGLE_DOWNLOAD", again.getAction());
        assertEquals(6L, again.getLongExtra("download_id", -1));
    }

    @Test
    public void deleteOneItemWithItsFile() throws Exception {
        DownloadRecord item = save(7, "completed", "Old.mp4", true);
        DownloadActivity a = open(fromBrowser());

        menu(a, "Old.mp4", R.string.delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // For a record with a file, the delete-file checkbox starts checked, so confirming removes
        // both the record and the file.
        assertTrue(((CheckBox) find(confirm.getWindow().getDecorView(), a.getString(R.string.delete_video_file_too))).isChecked());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        settle(a);
        assertNull(repo.findById(7));
        assertFalse(new File(item.localPath).exists());
        assertEquals(0, rows(a).size());
    }

    @Test
    public void batchEditSelectsSeveralAndDeletesThem() throws Exception {
        save(1, "completed", "A.mp4", true);
        save(2, "completed", "B.mp4", true);
        save(3, "completed", "C.mp4", true);
        DownloadActivity a = open(fromBrowser());

        // Batch edit is reached from the header sheet, not from a row menu.
        sheet(a, R.string.batch_edit);
        settle(a);
        assertTrue(a.isSelectionMode);
        row(a, "A.mp4").performClick();
        row(a, "C.mp4").performClick();
        // The delete button's label counts the selected rows: A and C give 2.
        assertEquals(a.getString(R.string.delete_count, 2), a.deleteButton.getText().toString());
        a.deleteButton.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        settle(a);
        assertEquals(List.of("B.mp4"), titles(a));
        assertNull(repo.findById(1));
        assertNull(repo.findById(3));
        assertFalse(a.isSelectionMode);
    }

    @Test
    public void renameChangesTheFileAndTheRecord() throws Exception {
        DownloadRecord item = save(9, "completed", "Clip.mp4", true);
        DownloadActivity a = open(fromBrowser());

        DownloadRecord renamed = rename(a, "Clip.mp4", "Holiday");
        // With sync_gallery off, "Holiday" becomes "Holiday.mp4.1". The .mp4 extension is kept and
        // the .1 suffix is added.
        assertEquals("Holiday.mp4.1", renamed.fileName);
        assertTrue(new File(renamed.localPath).isFile());
        assertFalse(new File(item.localPath).exists());
        assertEquals(a.getString(R.string.renamed), ShadowToast.getTextOfLatestToast());
        // Checks the adapter items, not only the repository, so the list shows the new name after
        // settle().
        assertEquals(List.of("Holiday.mp4.1"), titles(a));
    }

    @Test
    public void shareHandsTheStoredFileToTheChooser() throws Exception {
        DownloadRecord item = save(10, "completed", "Share.mp4", true);
        // Only this record gets a content URI; Imported.mp4 has none.
        item.contentUri = "content://media/external/downloads/10";
        repo.save(item);
        save(11, "completed", "Imported.mp4", true);
        DownloadActivity a = open(fromBrowser());

        menu(a, "Share.mp4", R.string.share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The stored content URI is passed as the stream to the chooser.
        assertEquals(Uri.parse(item.contentUri), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(a, "Imported.mp4", R.string.share);
        // Without a content URI nothing is started, and a toast names the folder that holds the
        // file.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.open_file_in_directory, dir.getPath()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importPickedFilesThenAWholeFolder() throws Exception {
        // Registers the documents provider below, so picker URIs resolve to real files under
        // external storage.
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        new File(movies, "Clips").mkdirs();
        Files.write(new File(movies, "beach.mp4").toPath(), new byte[]{1, 2, 3});
        // notes.txt is reported as text/plain, and the lists checked below never include it.
        Files.write(new File(movies, "notes.txt").toPath(), new byte[]{9});
        Files.write(new File(movies, "Clips/party.mp4").toPath(), new byte[]{4, 5, 6, 7});
        DownloadActivity a = open(fromBrowser());

        pick(a, 0, new Intent().setData(DocumentsContract.buildDocumentUri(Documents.AUTHORITY, "primary:Movies/beach.mp4")));
        // Picking one document imports only that file.
        assertEquals(a.getString(R.string.local_import_batch_summary, 1, 0, 0), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("beach.mp4"), titles(a));

        // A tree URI imports the folder, including the Clips subfolder.
        pick(a, 1, new Intent().setData(DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, "primary:Movies")));
        assertEquals(a.getString(R.string.local_import_batch_summary, 1, 1, 0), ShadowToast.getTextOfLatestToast());
        // Only two titles follow the folder import, so beach.mp4 is not listed twice and notes.txt
        // is absent. party.mp4, imported last, comes first.
        assertEquals(List.of("party.mp4", "beach.mp4"), titles(a));
        DownloadRecord party = repo.getAll().get(0);
        assertEquals("completed", party.status);
        // All four bytes of party.mp4 were copied, and the record is stored as completed.
        assertEquals(4, new File(party.localPath).length());
    }

    @Test
    public void pickTwoVideosAndPlayThemTogether() throws Exception {
        save(1, "completed", "Left.mp4", true);
        save(2, "completed", "Right.mp4", true);
        DownloadActivity a = open(fromBrowser());

        a.dualPlayButton.performClick();
        settle(a);
        assertTrue(a.isDualMode);
        row(a, "Left.mp4").performClick();
        row(a, "Right.mp4").performClick();
        settle(a);
        // Two picks raise a confirm dialog, and confirming passes the ids in the order they were
        // picked.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent dual = shadowOf(a).getNextStartedActivity();
        assertEquals(DualVideoPlayerActivity.class.getName(), dual.getComponent().getClassName());
        assertEquals(1L, dual.getLongExtra("first_id", -1));
        assertEquals(2L, dual.getLongExtra("second_id", -1));
        // Starting the dual player leaves dual mode.
        assertFalse(a.isDualMode);
    }

    @Test
    public void otherFilesViewListsAndOpensNonVideoDownloads() throws Exception {
        save(1, "completed", "Video.mp4", true);
        DownloadRecord pdf = save(2, "completed", "manual.pdf", true);
        pdf.otherFile = true;
        pdf.mimeType = "application/pdf";
        pdf.contentUri = Uri.fromFile(new File(pdf.localPath)).toString();
        repo.save(pdf);
        service = Robolectric.buildService(DownloadService.class).create();
        // The other-file record's notification opens the activity in the other-files view.
        DownloadActivity a = open(shadowOf(service.get().buildNotification(pdf).contentIntent).getSavedIntent());

        assertNotNull(find(a.getWindow().getDecorView(), a.getString(R.string.other_download_records)));
        assertEquals(List.of("manual.pdf"), titles(a));
        // Dual play and favourites are hidden in this view.
        assertEquals(View.GONE, a.dualPlayButton.getVisibility());
        assertEquals(View.GONE, a.favoriteButton.getVisibility());
        row(a, "manual.pdf").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is opened with ACTION_VIEW on its stored URI and MIME type, not with the video
        // player.
        assertEquals(pdf.contentUri, view.getDataString());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void itemMenuOpensTheFolderShowsInfoAndExportsMarks() throws Exception {
        save(14, "completed", "Menu.mp4", true);
        DownloadActivity a = open(fromBrowser());

        menu(a, "Menu.mp4", R.string.download_directory);
        Intent folder = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, folder.getAction());
        // The folder picker starts at the "primary:Download/VideoDownloader" document.
        assertEquals("primary:Download/VideoDownloader",
                DocumentsContract.getDocumentId(folder.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));

        menu(a, "Menu.mp4", R.string.item_info);
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The info text begins with the storage directory and the file name, each on its own line.
        assertTrue(info, info.startsWith(dir.getPath() + "\nMenu.mp4\n"));

        menu(a, "Menu.mp4", R.string.export_marks);
        assertEquals(a.getString(R.string.no_marks_to_export), ShadowToast.getTextOfLatestToast());
    }

    // ---- rules, branches and error paths ----

    @Test
    public void pagingLoadsThePagesPastTheFirstAndKeepsThemOnRefresh() throws Exception {
        // 45 records give createdAt values from 1_000_001 to 1_000_045.
        for (int id = 1; id <= 45; id++) save(id, "completed", "v" + id + ".mp4", true);
        DownloadActivity a = open(fromBrowser());
        // The first page holds 20 rows, and hasMoreItems says more pages are left.
        assertEquals(20, a.listAdapter.getCount());
        assertTrue(a.hasMoreItems);

        scrollToEnd(a);
        // Each scroll to the end adds one page: 20, then 40, then the last 5 for 45.
        assertEquals(40, a.listAdapter.getCount());
        scrollToEnd(a);
        assertEquals(45, a.listAdapter.getCount());
        assertFalse(a.hasMoreItems);
        // Newest first, so v1.mp4, with the smallest createdAt, ends up last at index 44.
        assertEquals("v1.mp4", a.listAdapter.items.get(44).fileName);

        // A refresh after the update broadcast keeps all loaded pages and does not fall back to
        // the first 20.
        a.sendBroadcast(new Intent("com.lannetra.videoload.DOWNLOAD_UPDATED").setPackage(a.getPackageName()));
        settle(a);
        assertEquals(45, a.listAdapter.getCount());
    }

    @Test
    public void dualPlayNeedsAnExistingVideoAndOnePickPlaysItTwice() throws Exception {
        save(1, "completed", "Gone.mp4", false);
        DownloadActivity a = open(fromBrowser());
        a.dualPlayButton.performClick();
        // With no existing file to play, dual mode is refused with a toast.
        assertEquals(a.getString(R.string.need_existing_video), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isDualMode);

        // The second record is saved after the list was loaded and shows up once settle() lets the
        // list reload.
        save(2, "completed", "Only.mp4", true);
        a.dualPlayButton.performClick();
        settle(a);
        row(a, "Gone.mp4").performClick();
        // A missing file cannot be picked in dual mode.
        assertEquals(a.getString(R.string.missing_source_cannot_dual_play), ShadowToast.getTextOfLatestToast());
        row(a, "Only.mp4").performClick();
        // After one pick, the source button offers playing that same video in both panes.
        assertEquals(a.getString(R.string.same_video_dual), a.dualSourceButton.getText().toString());
        a.dualSourceButton.performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent dual = shadowOf(a).getNextStartedActivity();
        assertEquals(2L, dual.getLongExtra("first_id", -1));
        // Confirming plays record 2 in both panes.
        assertEquals(2L, dual.getLongExtra("second_id", -1));
    }

    @Test
    public void privacyLockCancelClosesTheList() throws Exception {
        app.getSharedPreferences("privacy_lock", 0).edit().putBoolean("enabled", true).putString("password", "2468").commit();
        DownloadActivity a = open(fromBrowser());
        // While the lock dialog is up, the list view is not built.
        assertNull(a.listView);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void deleteAsksAboutMissingFilesAndCancelsARunningDownload() throws Exception {
        save(2, "completed", "Missing.mp4", false);
        save(3, "downloading", "Running.mp4", false);
        DownloadActivity a = open(fromBrowser());
        a.rightTab.performClick();
        settle(a);

        // The first pass answers no and must keep the record; the second answers yes and must
        // delete it.
        for (int answer : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            menu(a, "Missing.mp4", R.string.delete);
            press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            // The progress dialog shows its answer buttons only once the background delete reaches
            // the missing file, so the test waits for them.
            waitFor(() -> progress.getButton(answer).getVisibility() == View.VISIBLE);
            assertNotNull(find(progress.getWindow().getDecorView(),
                    a.getString(R.string.source_missing_delete_record_question, 1)));
            progress.getButton(answer).performClick();
            settle(a);
            assertEquals(answer == AlertDialog.BUTTON_NEGATIVE, repo.findById(2) != null);
        }

        a.leftTab.performClick();
        settle(a);
        // A downloading row has a delete control of its own instead of the item menu.
        click(only(rows(a)), a.getString(R.string.delete));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.lannetra.videoload.CANCEL_DOWNLOAD", cancel.getAction());
        assertEquals(3L, cancel.getLongExtra("download_id", -1));
        // Deleting a running download asks the service to cancel it and to delete the source too.
        assertTrue(cancel.getBooleanExtra("delete_source", false));
    }

    @Test
    public void deleteAllRemovesEveryDownloadedRecordOfTheView() throws Exception {
        save(1, "completed", "One.mp4", true);
        save(2, "completed", "Two.mp4", true);
        save(3, "queued", "Later.mp4", false);
        DownloadActivity a = open(fromBrowser());

        sheet(a, R.string.delete_all_downloads);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        settle(a);
        assertNull(repo.findById(1));
        assertNull(repo.findById(2));
        // Delete all touches only downloaded records, so the queued one stays.
        assertNotNull(repo.findById(3));
    }

    @Test
    public void renameKeepsTheExtensionAndAppliesTheHiddenSuffixRule() throws Exception {
        save(1, "completed", "Clip.mp4.1", true);
        save(2, "completed", "Song.mp4", true);
        DownloadRecord pdf = save(3, "completed", "notes.pdf", true);
        pdf.otherFile = true;
        repo.save(pdf);
        DownloadActivity a = open(fromBrowser());

        // As asserted: "Clip.mp4.1" renamed to "v1.2" becomes "v1.2.1", with the .1 suffix added
        // and no .mp4.
        assertEquals("v1.2.1", rename(a, "Clip.mp4.1", "v1.2").fileName);
        // A blank name fails and shows rename_failed.
        assertEquals(a.getString(R.string.rename_failed), renameFails(a, "v1.2.1", "  "));
        app.getSharedPreferences("settings", 0).edit().putBoolean("sync_gallery", true).commit();
        // With sync_gallery on, the typed ".1" is dropped and "Tune.mp4.1" is stored as
        // "Tune.mp4".
        assertEquals("Tune.mp4", rename(a, "Song.mp4", "Tune.mp4.1").fileName);

        Intent others = new Intent(app, DownloadActivity.class).putExtra("other_files", true);
        DownloadActivity b = open(others);
        app.getSharedPreferences("settings", 0).edit().putBoolean("sync_gallery", false).commit();
        // An other-file record gets its own extension back: "Reading" becomes "Reading.pdf".
        assertEquals("Reading.pdf", rename(b, "notes.pdf", "Reading").fileName);
    }

    // ---- helpers ----

    private Intent fromBrowser() {
        return new Intent(app, DownloadActivity.class);
    }

    /**
     * Saves one record. Its createdAt rises with the id, so higher ids sort as newer.
     */
    private DownloadRecord save(long id, String status, String name, boolean withFile) throws Exception {
        DownloadRecord r = new DownloadRecord();
        r.id = id;
        r.status = status;
        r.fileName = name;
        r.createdAt = 1_000_000L + id;
        r.pageUrl = "https://video.example/watch/" + id;
        // The id prefix keeps two records with the same name from sharing a file.
        File file = new File(dir, id + "-" + name);
        r.localPath = file.getPath();
        r.totalBytes = 1000;
        r.downloadedBytes = 250;
        // A record with a file gets 4 real bytes and counts 4 of 4; otherwise it stays at 250 of
        // 1000 with no file on disk.
        if (withFile) {
            Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
            r.totalBytes = r.downloadedBytes = 4;
        }
        repo.save(r);
        return r;
    }

    /** Adds local videos from the header sheet: item 0 picks files, 1 a folder; the picker answers with result. */
    private static void pick(DownloadActivity a, int item, Intent result) throws Exception {
        sheet(a, R.string.add_local_video);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // Item 0 must start a single-document picker and item 1 a tree picker.
        assertEquals(item == 0 ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Delivers the picked URI to the activity as the picker's OK result.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, result);
        settle(a);
    }

    /** The system's external-storage documents, "primary:<path>" under external storage, as the picker hands them out. */
    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";

        static File file(Uri uri) {
            // substring(8) strips the "primary:" prefix and resolves the rest under external
            // storage.
            return new File(Environment.getExternalStorageDirectory(), DocumentsContract.getDocumentId(uri).substring(8));
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            File target = file(uri);
            MatrixCursor cursor = new MatrixCursor(columns);
            // A children query on a tree lists the folder's entries; any other query describes the
            // single document.
            for (File f : uri.getPath().endsWith("/children") ? target.listFiles() : new File[]{target}) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        // Child ids are built from the path relative to external storage, so they
                        // resolve again through file().
                        case "document_id" -> row[i] = "primary:" + Environment.getExternalStorageDirectory().toPath().relativize(f.toPath());
                        case "_display_name" -> row[i] = f.getName();
                        case "_size" -> row[i] = f.length();
                        // Directories get the document-directory MIME type, so the importer can
                        // tell folders from files.
                        case "mime_type" -> row[i] = f.isDirectory() ? "vnd.android.document/directory" : type(f);
                        default -> row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        static String type(File f) {
            // Only .mp4 names are reported as video; anything else is text/plain.
            return f.getName().endsWith(".mp4") ? "video/mp4" : "text/plain";
        }

        @Override
        public String getType(Uri uri) {
            return type(file(uri));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The import only reads, so files open read-only.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private DownloadActivity open(Intent intent) throws Exception {
        // setup() runs the activity through create, start, resume and visible, and settle() then
        // waits out its first load.
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class, intent).setup().get();
        settle(a);
        return a;
    }

    /** Runs the main looper, moving the clock past pending refreshes, until no load, delete or import runs. */
    private static void settle(DownloadActivity a) throws InterruptedException {
        // Gives up after 10 s of real time, so a load that never finishes fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Advancing the clock by 500 ms runs delayed refreshes such as scheduleRefresh, which
            // idle() alone would leave pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Every flag must be clear at once: list loads, page loads, deletes, scheduled
            // refreshes and an import or its progress dialog.
            if (!a.isLoading && !a.isLoadingMore && !a.isDeleting && !a.isRefreshScheduled
                    && !LocalImportTask.running.get() && (a.localImporter == null || a.localImporter.progressDialog == null)) {
                return;
            }
            // Gives background threads time to post their results before the next pass.
            Thread.sleep(10);
        }
        fail("the list did not settle");
    }

    private static void waitFor(Check check) throws Exception {
        // Unlike settle(), this runs only due messages and never moves the clock, and it fails
        // after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    /** The rows the list shows, laid out on a tall screen. */
    private static List<View> rows(DownloadActivity a) {
        ListView list = a.listView;
        // ListView creates child views only for rows that fit, so a 6000 px height lays out a
        // whole 20-row page.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<View> rows = new ArrayList<>();
        // Each list child wraps the row view, whose tag is the ItemViewHolder the tests read.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((ViewGroup) list.getChildAt(i)).getChildAt(0));
        return rows;
    }

    private static View only(List<View> rows) {
        // Asserts that exactly one row is shown before returning it.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static View row(DownloadActivity a, String title) {
        // Returns the first row with a matching text anywhere in it, and fails when there is none.
        for (View row : rows(a)) if (find(row, title) != null) return row;
        throw new AssertionError("no row " + title);
    }

    private static List<String> titles(DownloadActivity a) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter, so it includes items that are loaded but not laid out.
        for (int i = 0; i < a.listAdapter.getCount(); i++) titles.add(a.listAdapter.items.get(i).fileName);
        return titles;
    }

    private static View find(View root, String text) {
        // && binds tighter than ||, so a view matches by TextView text or by content description.
        // A missing description becomes "null" and matches only that text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                || text.equals(String.valueOf(root.getContentDescription()))) {
            return root;
        }
        // Searches depth-first in child order and returns the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        // Finds the first view of the type, depth-first; used for the rename dialog's EditText.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing text, or its nearest parent that takes taps. */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    /** Opens a row's item menu and taps one of its entries. */
    private void menu(DownloadActivity a, String title, int label) throws Exception {
        // The row's more-actions control opens a PopupWindow with the item menu.
        click(row(a, title), a.getString(R.string.more_actions));
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        click(popup.getContentView(), a.getString(label));
        // Tapping an entry dismisses the popup, and idle() runs the work the entry posts.
        assertFalse(popup.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the ⋮ sheet of the header and taps one of its entries. */
    private static void sheet(DownloadActivity a, int label) throws Exception {
        // addButton opens the header sheet as an AlertDialog.
        a.addButton.performClick();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        click(sheet.getWindow().getDecorView(), a.getString(label));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a dialog button; AlertDialog hands the tap to its listener through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadRecord rename(DownloadActivity a, String title, String name) throws Exception {
        // The id is read before renaming, because the title it is found by changes.
        long id = a.listAdapter.items.get(titles(a).indexOf(title)).id;
        // A successful rename ends with the renamed toast.
        assertEquals(a.getString(R.string.renamed), renameFails(a, title, name));
        return repo.findById(id);
    }

    /** Renames through the item menu and returns the toast it shows. */
    private String renameFails(DownloadActivity a, String title, String name) throws Exception {
        menu(a, title, R.string.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's text field is prefilled with the current title.
        EditText input = first(dialog.getWindow().getDecorView(), EditText.class);
        assertEquals(title, input.getText().toString());
        input.setText(name);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // settle() waits for the reload, so the toast and the list match the renamed file.
        settle(a);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Drags the list, laid out 600 px high, to its last row. */
    private static void scrollToEnd(DownloadActivity a) throws InterruptedException {
        ListView list = a.listView;
        // At 600 px only a few rows fit, so scrolling moves the list and reaching the last row can
        // trigger the next page load.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        while (list.getLastVisiblePosition() < a.listAdapter.getCount() - 1) list.scrollListBy(300);
        // Waits for the page load the scroll started.
        settle(a);
    }
}

