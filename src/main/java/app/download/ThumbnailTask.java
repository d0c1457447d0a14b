/*
 * Handles two thumbnail jobs for the download service, chosen by kind. Kind 0 fetches a record's
 * poster over HTTP with the record's user agent, referer and cookies, caps the body at 5 MiB and
 * downsamples it until each side is at most 1280 pixels. It then saves a JPEG in the app's
 * thumbnails folder and, if the download is still active and stored, records the path and
 * broadcasts an update. Any other kind asks the service to reload metadata and thumbnail for a
 * still-active record, then broadcasts. Network, decode and file failures are swallowed and leave
 * the record unchanged.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lannetra.videoload.DownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ThumbnailTask implements Runnable {

    public final int kind;
    public final DownloadService service;
    public final DownloadRecord item;

    public ThumbnailTask(DownloadService service, DownloadRecord item, int kind) {
        this.kind = kind;
        this.service = service;
        this.item = item;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                DownloadService s = this.service;
                DownloadRecord r = this.item;
                // Stays empty unless every step succeeds, and an empty value skips the record
                // update below.
                String relative = "";
                if (r.posterUrl != null && !r.posterUrl.isEmpty()) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection) new URL(r.posterUrl).openConnection();
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(15000);
                        connection.setInstanceFollowRedirects(true);
                        // pageUrl and cookies must not be null because isEmpty is called on them;
                        // an exception here is caught below and no thumbnail is made.
                        connection.setRequestProperty("User-Agent", r.userAgent);
                        if (!r.pageUrl.isEmpty()) connection.setRequestProperty("Referer", r.pageUrl);
                        if (!r.cookies.isEmpty()) connection.setRequestProperty("Cookie", r.cookies);
                        connection.connect();
                        // Only 2xx responses are read. getContentLengthLong returns -1 when the
                        // length is unknown, which passes the size check, so the read loop
                        // enforces the cap as well.
                        int code = connection.getResponseCode();
                        // Posters larger than 5 MiB are skipped
                        if (code >= 200 && code < 300
                                && connection.getContentLengthLong() <= 5242880L) {
                            byte[] data;
                            long total = 0;
                            try (InputStream input = connection.getInputStream();
                                 ByteArrayOutputStream output = new ByteArrayOutputStream(
                                         connection.getContentLengthLong() > 0 ? (int) connection.getContentLengthLong() : 65536)) {
                                byte[] buffer = new byte[32768];
                                int read;
                                while ((read = input.read(buffer)) >= 0) {
                                    if (read == 0) continue;
                                    total += read;
                                    // Stops as soon as the running total passes 5 MiB, before that
                                    // chunk is written; for example, a 6 MiB body of unknown
                                    // length breaks here, and the total check below then skips
                                    // decoding.
                                    if (total > 5242880L) break;
                                    output.write(buffer, 0, read);
                                }
                                data = output.toByteArray();
                            }
                            if (total <= 5242880L) {
                                BitmapFactory.Options bounds = new BitmapFactory.Options();
                                // The first pass reads only the dimensions, so a large image is
                                // not fully decoded. Zero dimensions mean the bytes are not a
                                // decodable image.
                                bounds.inJustDecodeBounds = true;
                                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                                if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                                    int sample = 1;
                                    // Doubles the sample size until both sides fit within 1280;
                                    // 4000x3000 goes 1, then 2 (2000x1500), then 4 (1000x750), so
                                    // the sample is 4.
                                    while (bounds.outWidth / sample > 1280
                                            || bounds.outHeight / sample > 1280) sample *= 2;
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inSampleSize = sample;
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                    if (bitmap != null) {
                                        File directory = new File(s.getFilesDir(), "thumbnails");
                                        if (directory.exists() || directory.mkdirs()) {
                                            // The file is named by record id, so another run for
                                            // the same record overwrites the same file.
                                            File file = new File(directory, r.id + ".jpg");
                                            try (FileOutputStream output = new FileOutputStream(file)) {
                                                // The bitmap is recycled in finally, which frees its
                                                // memory even if the write throws.
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 84, output);
                                            } finally {
                                                bitmap.recycle();
                                            }
                                            // Reached only if the write did not throw, so a failed
                                            // write leaves the path empty.
                                            relative = file.getAbsolutePath();
                                        } else bitmap.recycle();
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Disconnects after both success and failure.
                        if (connection != null) connection.disconnect();
                    }
                }
                // Saves only while the record is still among the service's active tasks and still
                // in the store, so a cancelled or deleted record is not written back.
                if (!relative.isEmpty() && s.activeTasks.containsKey(r.id) && s.store.findById(r.id) != null) {
                    synchronized (r) {
                        // A path already set is kept, and the new file is deleted unless it is
                        // that same path; the record is saved in both cases.
                        if (r.thumbnailPath.isEmpty()) r.thumbnailPath = relative;
                        else if (!r.thumbnailPath.equals(relative)) new File(relative).delete();
                        s.store.save(r);
                    }
                    s.broadcastUpdate();
                }
                break;
            }
            default: {
                DownloadService s = this.service;
                DownloadRecord r = this.item;
                // The refresh and broadcast happen only while the record still has an active task.
                if (s.activeTasks.containsKey(r.id)) {
                    s.loadMetadataAndThumbnail(r, false);
                    s.broadcastUpdate();
                }
                break;
            }
        }
    }
}
