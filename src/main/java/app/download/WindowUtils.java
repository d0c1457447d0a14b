package app.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.Toast;

import com.cjcj.videoload.R;

import data.VideoDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Window, inset and language helpers of the screens, the item dialogs of the download list, and
 * the import of a local video file as a download record.
 */
public final class WindowUtils {
    /** The choices of the language dialog; null is the system default. */
    public static final Locale[] languageOptions = {null, Locale.ENGLISH,
            Locale.forLanguageTag("zh-Hans"), Locale.forLanguageTag("zh-Hant")};
    /** Each language named in itself; entry 0 is replaced by the localized "system default". */
    public static final String[] languageNames = new String[languageOptions.length];
    private static final int LIGHT_BARS = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
    private static final int LAYOUT_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

    static {
        languageNames[0] = "";
        for (int i = 1; i < languageOptions.length; i++) {
            languageNames[i] = languageOptions[i].getDisplayName(languageOptions[i]);
        }
    }

    private WindowUtils() {
    }

    public static String languageTagOf(Locale option) {
        return option == null ? "" : option.toLanguageTag();
    }

    /** The index in languageOptions of the saved app language, 0 when it follows the system. */
    public static int getLanguageIndex(Context context) {
        String tag = context.getSharedPreferences("app_language", 0).getString("language_tag", "");
        for (int i = 1; i < languageOptions.length; i++) {
            if (languageTagOf(languageOptions[i]).equals(tag)) return i;
        }
        return 0;
    }

    /** The base context with the saved app language, unchanged when it follows the system. */
    public static Context wrapContext(Context base) {
        String tag = base.getSharedPreferences("app_language", 0).getString("language_tag", "");
        if (tag.isEmpty()) return base;
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(tag));
        return base.createConfigurationContext(configuration);
    }

    /**
     * Draws the screen behind transparent system bars (the screens apply the insets themselves),
     * with dark bar icons when lightBars is set. Whether the bars are shown is left as it is.
     */
    public static void configureWindow(Activity activity, boolean lightBars) {
        Window window = activity.getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsHelper.disableFitsSystemWindows(window);
            WindowInsetsHelper.setLightSystemBars(window.getDecorView().getWindowInsetsController(), lightBars ? LIGHT_BARS : 0);
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | LAYOUT_FLAGS
                    | (lightBars ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        }
    }

    /**
     * Hides the system bars (they come back for a while on a swipe), or shows them again with dark
     * icons when lightBars is set.
     */
    public static void applyFullscreen(Activity activity, boolean fullscreen, boolean lightBars) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
            if (fullscreen) {
                controller.hide(WindowInsets.Type.systemBars());
                WindowInsetsHelper.setSwipeBehavior(controller);
            } else {
                controller.show(WindowInsets.Type.systemBars());
                WindowInsetsHelper.setLightSystemBars(controller, lightBars ? LIGHT_BARS : 0);
            }
            return;
        }
        window.getDecorView().setSystemUiVisibility(LAYOUT_FLAGS | (fullscreen
                ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                : lightBars ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
    }

    /**
     * Pads the view clear of the system bars and cutout, and of the keyboard when withIme is set. A
     * full-screen view gets no padding.
     */
    public static void applyInsets(View view, WindowInsets insets, boolean fullscreen, boolean withIme) {
        if (fullscreen) {
            view.setPadding(0, 0, 0, 0);
            return;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            int ime = withIme ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime));
        } else {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }
    }

    /** Opens the system document picker at the folder, or names the folder when there is none. */
    public static void openDocumentPicker(Activity activity, Uri folderUri, String folderPath) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*").putExtra(DocumentsContract.EXTRA_INITIAL_URI, folderUri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.open_file_in_directory, folderPath), Toast.LENGTH_LONG).show();
        }
    }

    /** The item's folder, file name, size and, for a video, its length. */
    public static void showItemInfo(Activity activity, DownloadRecord record) {
        String message = MediaUtils.folderPathOf(record) + "\n" + record.fileName + "\n"
                + MediaUtils.formatBytes(record.totalBytes)
                + (record.durationMs > 0 ? "\n" + MediaUtils.formatDuration(record.durationMs) : "");
        new AlertDialog.Builder(activity).setTitle(R.string.item_info).setMessage(message)
                .setPositiveButton(R.string.close, null).show();
    }

    public static String describeError(Exception error) {
        return error.getMessage() == null ? error.getClass().getSimpleName()
                : error.getClass().getSimpleName() + ": " + error.getMessage();
    }

    /**
     * Saves a local video as a completed download record and returns it. A file inside the app's
     * download folder is referenced where it is; any other file is copied into the app's imports
     * folder, reporting the bytes copied. An interrupt stops the copy and removes the partial file.
     */
    public static DownloadRecord importUri(Context context, Uri uri, boolean inPlace, StatusCallback status)
            throws IOException, InterruptedException {
        File source = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : null;
        String name = source == null ? null : source.getName();
        long size = source == null ? -1L : source.length();
        if (source == null) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    if (!cursor.isNull(1)) size = cursor.getLong(1);
                }
            }
        }
        if (name == null || name.isEmpty()) name = MediaUtils.extractFileNameFromUrl(uri.toString());
        VideoDatabase database = new VideoDatabase(context, 7);
        DownloadRecord record = new DownloadRecord();
        record.id = System.currentTimeMillis();
        while (database.findById(record.id) != null) record.id++;
        record.fileName = name;
        String type = context.getContentResolver().getType(uri);
        if (type != null && type.startsWith("video/")) record.mimeType = type;
        record.status = "completed";
        record.importSource = MediaUtils.storageKey(context, uri);
        if (inPlace) {
            record.referencedVideo = true;
            if (source != null) record.localPath = source.getAbsolutePath();
            else record.contentUri = uri.toString();
            record.totalBytes = record.downloadedBytes = size;
        } else {
            File directory = new File(context.getFilesDir(), "imports");
            directory.mkdirs();
            File copy = new File(directory, record.id + "-" + name);
            status.onStatus(name, 0L);
            long copied = 0L;
            try (InputStream input = source != null ? new FileInputStream(source)
                    : context.getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(copy)) {
                if (input == null) throw new IOException("Cannot open " + uri);
                byte[] buffer = new byte[128 * 1024];
                for (int read; (read = input.read(buffer)) >= 0; ) {
                    if (Thread.interrupted()) throw new InterruptedException();
                    output.write(buffer, 0, read);
                    copied += read;
                    status.onStatus(name, copied);
                }
            } catch (Exception e) {
                copy.delete();
                throw e;
            }
            record.localPath = copy.getAbsolutePath();
            record.totalBytes = record.downloadedBytes = copied;
        }
        database.save(record);
        return record;
    }
}
