/*
 * Bundles one deferred action as a Runnable: the id picks a branch in run, and target and argument
 * are cast to the types that branch expects, so a mismatched pair fails with ClassCastException
 * only when the task runs. The branches cover audio manager setup, network type detection, wake
 * lock release, dialog and view updates, the privacy policy screen, player state updates, metrics
 * reporting and HDMI audio routing. Several branches schedule further work: id 2 registers a
 * receiver, id 4 starts a thread that runs id 5, and any id without its own case posts an id 28
 * task to a handler.
 */
package audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRouting;
import android.media.MediaPlayer;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import callback.ActivityHost;

import com.cjcj.videoload.R;
import com.lannetra.videoload.DownloadActivity;
import com.lannetra.videoload.MainActivity;

import common.Period;
import common.PlaybackAttributes;
import common.Timeline;

import data.VideoDatabase;

import app.stream.DialogStyler;

import history.HistoryEntry;

import metrics.EventCallback;
import metrics.MetricsApi;
import metrics.MetricsReporter;

import output.EventDispatcherSaver;
import output.HdmiRouteFactory;
import output.HdmiState;
import output.RouteHolder;

import player.ExoPlayerImpl;
import player.ListenerEvent;
import player.PeriodHolder;
import player.PlaybackInfo;
import player.PlayerHolder;
import player.PlaylistTimeline;
import player.SyncToken;
import player.ValueMapper;

import routing.HdmiAudioPlugBroadCastReceiverModel;

import source.MediaPeriodId;

import app.download.LocalImportTask;
import app.download.BrowserWebClient;
import app.download.BatchEditListener;
import app.download.DownloadFileName;
import app.download.MarkSelection;
import ui.OutputHolder;
import app.download.DownloadActionTask;
import app.download.ResourceHolder;
import ui.StateListener;
import app.download.TsIndex;
import app.download.VersionCheckCallback;
import app.download.VideoTextureView;

import receiver.AudioNoisyReceiver;
import util.AudioOutputListener;
import util.DatabaseOwner;
import util.HandlerWrapper;
import util.NetworkTypeListener;
import util.PostedUpdate;
import util.TelephonyCallbackImpl;
import util.ValueHolder;
import util.WakeLockHolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RunnableTask implements Runnable {
    /**
     * Selects the branch in run; values 0 to 28 have their own cases and every other value takes
     * the routing branch at the end.
     */
    public final int id;
    /**
     * Cast to a different type in each branch; being final, a task always runs the same action on
     * the same objects.
     */
    public final Object target;
    public final Object argument;

    // Takes the argument first and the context as target.
    public RunnableTask(Object argument, Context context, int id) {
        this.id = id;
        this.argument = argument;
        this.target = context;
    }

    /**
     * When the second argument's static type is Context, Java picks the other constructor, which
     * stores that Context as the target instead, so the order of arguments then swaps roles.
     */
    public RunnableTask(Object target, Object argument, int id) {
        this.id = id;
        this.target = target;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 0: {
                Context context = (Context) this.target;
                AudioOutputListener listener = (AudioOutputListener) this.argument;
                // The service is stored in a static field of Assertions before notifying, so it is
                // already set when the listener reacts.
                Assertions.audioManager = (AudioManager) context.getSystemService("audio");
                listener.notifyReady();
                return;
            }
            case 1: {
                ValueHolder valueHolder = (ValueHolder) this.target;
                // Applies the mapper to the current value and writes the result back first, so the
                // posted update carries the new value.
                Object value = valueHolder.value = ((ValueMapper) this.argument).apply(valueHolder.value);
                PostedUpdate update = new PostedUpdate(valueHolder, value, 1);
                HandlerWrapper wrapper = (HandlerWrapper) valueHolder.handler;
                // Skips posting once the handler's looper thread is no longer alive.
                if (wrapper.handler.getLooper().getThread().isAlive()) {
                    wrapper.post(update);
                }
                return;
            }
            case 2: {
                NetworkTypeListener listener = (NetworkTypeListener) this.argument;
                Context context = (Context) this.target;
                // Registers an AudioNoisyReceiver in mode 0, owned by the listener, for
                // connectivity change broadcasts; case 3 reads that owner back from the receiver.
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                context.registerReceiver(new AudioNoisyReceiver(0, listener), filter);
                return;
            }
            case 3: {
                AudioNoisyReceiver receiver = (AudioNoisyReceiver) this.argument;
                Context context = (Context) this.target;
                NetworkTypeListener listener = (NetworkTypeListener) receiver.owner;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                // Maps the active connection to a network type code.
                int networkType = 0;
                // The labelled block lets each early exit keep the code chosen so far: a null
                // ConnectivityManager or a SecurityException leaves 0, while no active network or
                // a disconnected one gives 1.
                detect: {
                    if (connectivityManager != null) {
                        NetworkInfo networkInfo;
                        try {
                            networkInfo = connectivityManager.getActiveNetworkInfo();
                        } catch (SecurityException e) {
                            break detect;
                        }
                        if (networkInfo == null || !networkInfo.isConnected()) {
                            networkType = 1;
                            break detect;
                        }
                        // Types 0, 4 and 5 are classified further by subtype; for example type 0
                        // with subtype 2 gives 3, and with subtype 13 gives 5.
                        switch (networkInfo.getType()) {
                            case 0:
                            case 4:
                            case 5:
                                switch (networkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        networkType = 3;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        networkType = 4;
                                        break;
                                    case 13:
                                        networkType = 5;
                                        break;
                                    case 18:
                                        networkType = 2;
                                        break;
                                    case 20:
                                        // Subtype 20 gives 9 only on API 29 and above; on older
                                        // releases the code stays 0.
                                        if (Build.VERSION.SDK_INT >= 29) {
                                            networkType = 9;
                                        }
                                        break;
                                    // Any unlisted subtype, such as 16 or 19, gives 6.
                                    default:
                                        networkType = 6;
                                        break;
                                }
                                break;
                            case 1:
                                networkType = 2;
                                break;
                            case 6:
                                networkType = 5;
                                break;
                            case 9:
                                networkType = 7;
                                break;
                            // Any other type, for example 7, gives 8.
                            default:
                                networkType = 8;
                                break;
                        }
                    }
                }
                // On API 31 and above a code of 5, from subtype 13 or type 6, goes through a
                // telephony callback on the listener's executor rather than being reported here;
                // if those telephony calls throw a RuntimeException, 5 is reported directly.
                if (Build.VERSION.SDK_INT >= 31 && networkType == 5) {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                        TelephonyCallbackImpl telephonyCallback = new TelephonyCallbackImpl(listener);
                        telephonyManager.registerTelephonyCallback(listener.executor, telephonyCallback);
                        telephonyManager.unregisterTelephonyCallback(telephonyCallback);
                    } catch (RuntimeException e) {
                        listener.updateNetworkType(5);
                    }
                } else {
                    listener.updateNetworkType(networkType);
                }
                return;
            }
            case 4: {
                DatabaseOwner owner = (DatabaseOwner) this.target;
                AtomicBoolean released = (AtomicBoolean) this.argument;
                WakeLockHolder database = owner.database;
                // The release thread is only started when the flag is set at this moment; case 5
                // checks it again.
                if (released.get()) {
                    // The release runs on a new thread named ExoPlayer:WakeLockManager, so this
                    // caller does not wait for the holder's lock.
                    new Thread(new RunnableTask(database, released, 5), "ExoPlayer:WakeLockManager").start();
                }
                return;
            }
            case 5: {
                WakeLockHolder videoDatabase = (WakeLockHolder) this.target;
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.argument;
                // Rechecking the flag while holding the holder's lock means the wake lock is
                // released only if the flag is still set then; a null wake lock is skipped.
                synchronized (videoDatabase) {
                    if (atomicBoolean.get()) {
                        PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) videoDatabase.wakeLock;
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                    }
                }
                return;
            }
            case 6:
                ((Consumer) this.target).accept((MarkSelection) this.argument);
                return;
            case 7: {
                Dialog dialog = (AlertDialog) this.target;
                DownloadActionTask action = (DownloadActionTask) this.argument;
                // The dialog is closed before the action runs, so the action never runs with it
                // still showing.
                dialog.dismiss();
                action.run();
                return;
            }
            // Cases 8 and 10 do the same thing: hand the dialog to the listener.
            case 8:
                ((BatchEditListener) this.target).accept((AlertDialog) this.argument);
                return;
            case 9: {
                // Closes the dialog, then opens DownloadActivity with the other_files extra set to
                // true, using the styler's activity as both context and sender.
                DialogStyler downloadFiles = (DialogStyler) this.target;
                ((AlertDialog) this.argument).dismiss();
                Activity activity = (Activity) downloadFiles.activity;
                activity.startActivity(new Intent(activity, DownloadActivity.class).putExtra("other_files", true));
                return;
            }
            case 10:
                ((BatchEditListener) this.target).accept((AlertDialog) this.argument);
                return;
            case 11: {
                VideoTextureView videoView = (VideoTextureView) this.target;
                MediaPlayer mediaPlayer = (MediaPlayer) this.argument;
                // Both flags are cleared before notifying, so the state listener sees the stopped
                // state; the error listener then receives the player with what 1 and extra 0.
                videoView.prepared = false;
                videoView.playWhenReady = false;
                StateListener stateListener = videoView.listener;
                if (stateListener != null) {
                    stateListener.onStateChanged();
                }
                MediaPlayer.OnErrorListener errorListener = videoView.errorListener;
                if (errorListener != null) {
                    errorListener.onError(mediaPlayer, 1, 0);
                }
                return;
            }
            case 12: {
                LocalImportTask importTask = (LocalImportTask) this.target;
                String message = (String) this.argument;
                // Skips the update when there is no progress dialog or its activity is destroyed.
                if (importTask.progressDialog != null && !importTask.activity.isDestroyed()) {
                    importTask.progressDialog.setMessage(message);
                }
                return;
            }
            case 13: {
                ImageView imageView = (ImageView) this.target;
                Bitmap bitmap = (Bitmap) this.argument;
                // An attached view shows the bitmap edge to edge with center crop and no padding;
                // a detached view will not show it, so the bitmap is recycled at once to free its
                // pixels.
                if (imageView.isAttachedToWindow()) {
                    imageView.setPadding(0, 0, 0, 0);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(bitmap);
                } else {
                    bitmap.recycle();
                }
                return;
            }
            case 14: {
                MainActivity mainActivity = (MainActivity) this.target;
                View button = (ImageButton) this.argument;
                SharedPreferences preferences = mainActivity.getSharedPreferences("floating_button", 0);
                // With root width 1080, button width 150 and dp(18) = 54, the default x is
                // 876. With webView top 200 and height 1600, the default y is 200 + 400 = 600.
                float defaultX = mainActivity.rootLayout.getWidth() - button.getWidth() - mainActivity.dp(18);
                float webViewTop = mainActivity.webView.getTop();
                float defaultY = mainActivity.webView.getHeight() * 0.25F + webViewTop;
                // A saved value replaces the default only when its key exists, and x and y are
                // read independently, so a saved x can pair with a default y.
                float x = preferences.contains("x") ? preferences.getFloat("x", defaultX) : defaultX;
                float y = preferences.contains("y") ? preferences.getFloat("y", defaultY) : defaultY;
                // Keeps the button inside the visible area.
                button.setX(Math.max(0.0F, Math.min(x, Math.max(0.0F, mainActivity.rootLayout.getWidth() - button.getWidth()))));
                // For x and y alike the inner max(0, …) stops the bound going negative, so a
                // button wider than the root (width 100, button 150) ends at 0; the y bound also
                // leaves dp(68) free at the bottom, so height 2000, dp(68) = 204 and button 150
                // cap y at 1646.
                button.setY(Math.max(0.0F, Math.min(y, Math.max(0.0F,
                        mainActivity.rootLayout.getHeight() - mainActivity.dp(68) - button.getHeight()))));
                return;
            }
            case 15: {
                final MainActivity mainActivity = (MainActivity) this.target;
                // The dialog arrives in a one-element array and is read when the task runs; a null
                // entry means there is nothing to dismiss.
                Dialog dialog = ((AlertDialog[]) this.argument)[0];
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Play Store builds load the hosted policy page in the web view, with the first
                // locale's language tag as the lang query parameter, and put that URL in the
                // address bar; other builds show the bundled JSON policy in a dialog.
                if (mainActivity.isPlayStoreBuild()) {
                    Uri.Builder builder = Uri.parse(mainActivity.getString(R.string.play_privacy_url)).buildUpon();
                    String languageTag = mainActivity.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
                    String uri = builder.appendQueryParameter("lang", languageTag).build().toString();
                    mainActivity.addressBar.setText(uri);
                    mainActivity.webView.loadUrl(uri);
                    return;
                }
                // Reads the whole raw resource in 4096-byte chunks until read returns -1, then
                // decodes it as UTF-8 JSON keyed by language.
                try (InputStream stream = mainActivity.getResources().openRawResource(R.raw.direct_privacy)) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    while (true) {
                        int read = stream.read(chunk);
                        if (read == -1) {
                            break;
                        }
                        output.write(chunk, 0, read);
                    }
                    JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                    String language = mainActivity.getResources().getConfiguration().getLocales().get(0).getLanguage();
                    // Chinese becomes zh-TW for the Hant script or the TW, HK and MO regions and
                    // zh-CN otherwise; the legacy codes in and iw become id and he before the key
                    // lookup.
                    if ("zh".equals(language)) {
                        Locale locale = mainActivity.getResources().getConfiguration().getLocales().get(0);
                        language = "Hant".equals(locale.getScript()) || "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry()) || "MO".equals(locale.getCountry()) ? "zh-TW" : "zh-CN";
                    } else if ("in".equals(language)) {
                        language = "id";
                    } else if ("iw".equals(language)) {
                        language = "he";
                    }
                    // A language with no entry falls back to en; if en is missing too,
                    // getJSONArray throws and the failure is wrapped below.
                    if (!json.has(language)) {
                        language = "en";
                    }
                    JSONArray paragraphs = json.getJSONArray(language);
                    StringBuilder text = new StringBuilder();
                    int i = 0;
                    // Paragraphs are joined with a blank line between them, so three paragraphs
                    // get two separators.
                    while (i < paragraphs.length()) {
                        if (i > 0) {
                            text.append("\n\n");
                        }
                        text.append(paragraphs.getString(i));
                        i++;
                    }
                    // Spacing derives from 24 dp in pixels: at density 2.75 that is 66, giving
                    // 13.2 px of extra line spacing, 33 px top padding and 66 px on the other
                    // sides.
                    int round = Math.round(mainActivity.getResources().getDisplayMetrics().density * 24.0f);
                    TextView textView = new TextView(mainActivity);
                    textView.setTextDirection(5);
                    textView.setText(text);
                    textView.setTextSize(16.0f);
                    textView.setLineSpacing(round / 5.0f, 1.0f);
                    textView.setTextIsSelectable(true);
                    textView.setPadding(round, round / 2, round, round);
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.addView(textView);
                    new AlertDialog.Builder(mainActivity).setTitle(R.string.play_privacy_policy).setView(scrollView).setPositiveButton(R.string.close, (DialogInterface.OnClickListener) null).show();
                } catch (Exception e) {
                    // Any failure, whether reading, JSON parsing or building the dialog, becomes
                    // an IllegalStateException that keeps the cause.
                    throw new IllegalStateException("Invalid bundled direct privacy policy", e);
                }
                return;
            }
            case 16: {
                String url = (String) this.target;
                WebView webView = (WebView) this.argument;
                // Scrolls only if the web view is still on the given URL; the optional chaining
                // makes a page with no contact element a no-op.
                if (url.equals(webView.getUrl())) {
                    webView.evaluateJavascript("document.getElementById('contact')?.scrollIntoView({block:'start',behavior:'instant'})", null);
                    return;
                }
                return;
            }
            case 17: {
                BrowserWebClient webClient = (BrowserWebClient) this.target;
                WebView webView = (WebView) this.argument;
                MainActivity mainActivity = (MainActivity) webClient.owner;
                // The version check runs only when the self-update flag is true; the script
                // returns a JSON string with the app-version and app-download-url meta contents,
                // using empty strings for missing tags, and VersionCheckCallback receives it.
                if (mainActivity.getResources().getBoolean(R.bool.distribution_self_update)) {
                    webView.evaluateJavascript("(()=>JSON.stringify({version:(document.querySelector('meta[name=\"app-version\"]')||{}).content||'',download:(document.querySelector('meta[name=\"app-download-url\"]')||{}).content||''}))()",
                            new VersionCheckCallback(mainActivity, webView));
                }
                return;
            }
            case 18: {
                ResourceHolder resourceHolder = (ResourceHolder) this.target;
                TsIndex tsIndex = (TsIndex) this.argument;
                ActivityHost callback = resourceHolder.cache;
                // With no cache callback the probe result is dropped; otherwise the index and the
                // probed flag are set before prepareMediaPlayer runs.
                if (callback != null) {
                    VideoTextureView videoView = (VideoTextureView) callback.owner;
                    videoView.tsIndex = tsIndex;
                    videoView.sourceProbed = true;
                    videoView.prepareMediaPlayer();
                }
                return;
            }
            case 19: {
                DownloadFileName downloadFileName = (DownloadFileName) this.argument;
                // Persists the file name through the static VideoDatabase.saveItem.
                VideoDatabase.saveItem(downloadFileName);
                return;
            }
            case 20: {
                ExoPlayerImpl exoPlayerImpl = (ExoPlayerImpl) this.target;
                HistoryEntry historyEntry = (HistoryEntry) this.argument;
                // The entry's operation count is subtracted first, and state is applied only when
                // the remainder is exactly zero; with 3 pending and a count of 2, 1 remains and
                // only a seek position may be recorded.
                int pendingCount = exoPlayerImpl.pendingOperationCount -= historyEntry.count;
                // A seek position is recorded even while other operations are pending, and is used
                // once the count reaches zero.
                if (historyEntry.updatePosition) {
                    exoPlayerImpl.pendingSeekPositionUs = historyEntry.position;
                    exoPlayerImpl.hasPendingSeek = true;
                }
                if (pendingCount == 0) {
                    Timeline timeline = ((PlaybackInfo) historyEntry.playbackInfo).timeline;
                    // When the timeline goes from non-empty to empty, the pending window index and
                    // position are reset to -1 and 0.
                    if (!exoPlayerImpl.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        exoPlayerImpl.pendingWindowIndex = -1;
                        exoPlayerImpl.pendingPositionMs = 0L;
                    }
                    // Windows are handed to period holders by index, so there must be exactly one
                    // window per holder or checkState fails.
                    if (!timeline.isEmpty()) {
                        List list = Arrays.asList(((PlaylistTimeline) timeline).windows);
                        Assertions.checkState(list.size() == exoPlayerImpl.periodHolders.size());
                        for (int i = 0; i < list.size(); i++) {
                            ((PeriodHolder) exoPlayerImpl.periodHolders.get(i)).timeline = (Timeline) list.get(i);
                        }
                    }
                    // Without a pending seek these stay as set: no discontinuity is reported, the
                    // window index is -1 and the position keeps its initial value.
                    boolean discontinuity = true;
                    int windowIndex = -1;
                    long positionUs = -9223372036854775807L;
                    if (exoPlayerImpl.hasPendingSeek) {
                        boolean bothEmpty = ((PlaybackInfo) historyEntry.playbackInfo).timeline.isEmpty()
                                && exoPlayerImpl.playbackInfo.timeline.isEmpty();
                        boolean samePeriod = ((PlaybackInfo) historyEntry.playbackInfo).periodId.matches(exoPlayerImpl.playbackInfo.periodId);
                        boolean samePosition = ((PlaybackInfo) historyEntry.playbackInfo).positionUs
                                == exoPlayerImpl.playbackInfo.discontinuityPositionUs;
                        // No discontinuity is reported when both timelines are empty, or when the
                        // period matches and the new position equals the old discontinuity
                        // position.
                        if (bothEmpty || samePeriod && samePosition) {
                            discontinuity = false;
                        }
                        if (discontinuity) {
                            windowIndex = exoPlayerImpl.getCurrentWindowIndex();
                            // Ad periods and an empty timeline use the raw period position.
                            if (!timeline.isEmpty() && !((PlaybackInfo) historyEntry.playbackInfo).periodId.isAd()) {
                                PlaybackInfo playbackInfo = (PlaybackInfo) historyEntry.playbackInfo;
                                MediaPeriodId periodId = playbackInfo.periodId;
                                long periodPositionUs = playbackInfo.positionUs;
                                Object periodUid = periodId.periodUid;
                                Period period = exoPlayerImpl.period;
                                // Fills the shared period object for this uid so its window offset
                                // can be read next.
                                timeline.getPeriodByUid(periodUid, period);
                                // For non-ad periods the period's start in its window is added.
                                // For example, 2,000,000 + 500,000 = 2,500,000.
                                positionUs = periodPositionUs + period.positionInWindowUs;
                            } else {
                                positionUs = ((PlaybackInfo) historyEntry.playbackInfo).positionUs;
                            }
                        }
                    } else {
                        windowIndex = -1;
                        discontinuity = false;
                    }
                    // The flag is cleared before the call, so updatePlaybackState runs with
                    // hasPendingSeek already false.
                    exoPlayerImpl.hasPendingSeek = false;
                    exoPlayerImpl.updatePlaybackState((PlaybackInfo) historyEntry.playbackInfo, 1, discontinuity,
                            exoPlayerImpl.pendingSeekPositionUs, positionUs, windowIndex);
                }
                return;
            }
            // Cases 21 to 25 each forward one metrics object to the matching report method of the
            // same playback session.
            case 21:
                ((MetricsApi) this.target).playbackSession.reportTrackChangeEvent((TrackChangeEvent) this.argument);
                return;
            case 22:
                ((MetricsApi) this.target).playbackSession.reportNetworkEvent((NetworkEvent) this.argument);
                return;
            case 23:
                ((MetricsApi) this.target).playbackSession.reportPlaybackErrorEvent((PlaybackErrorEvent) this.argument);
                return;
            case 24:
                ((MetricsApi) this.target).playbackSession.reportPlaybackMetrics((PlaybackMetrics) this.argument);
                return;
            case 25:
                ((MetricsApi) this.target).playbackSession.reportPlaybackStateEvent((PlaybackStateEvent) this.argument);
                return;
            case 26: {
                EventDispatcherSaver dispatcherSaver = (EventDispatcherSaver) this.target;
                ListenerEvent event = (ListenerEvent) this.argument;
                PlayerHolder playerHolder = dispatcherSaver.playerHolder;
                // Passes the held player's listener collection and the event to
                // ListenerEvent.notifyListeners.
                ListenerEvent.notifyListeners(playerHolder.player.listeners, event);
                return;
            }
            case 27: {
                EventDispatcherSaver dispatcherSaver = (EventDispatcherSaver) this.target;
                // Waits until the token's lock is free.
                synchronized ((SyncToken) this.argument) {}
                PlayerHolder playerHolder = dispatcherSaver.playerHolder;
                MetricsReporter reporter = playerHolder.player.metricsReporter;
                // Sends event 1013 stamped with a time built from the tracker's current period id.
                reporter.sendEvent(reporter.createEventTime((MediaPeriodId) reporter.periodTracker.currentPeriodId), 1013, new EventCallback(21));
                return;
            }
            case 28: {
                HdmiAudioPlugBroadCastReceiverModel model = (HdmiAudioPlugBroadCastReceiverModel) this.target;
                AudioDeviceInfo device = (AudioDeviceInfo) this.argument;
                // Nothing changes unless a route exists, the output has HDMI state and the device
                // differs from the one already routed, so a repeated device does no work.
                if (model.route != null) {
                    HdmiState hdmiState = ((RouteHolder) ((OutputHolder) model.outputHolder).output).hdmiState;
                    if (hdmiState != null && !device.equals(hdmiState.routedDevice)) {
                        hdmiState.routedDevice = device;
                        Context context = hdmiState.context;
                        PlaybackAttributes attributes = hdmiState.attributes;
                        List devices = hdmiState.getDevices();
                        // Rebuilds the route from the current sticky HDMI audio plug broadcast,
                        // read by registering a null receiver, plus the stored attributes, the new
                        // device and the device list.
                        hdmiState.update(HdmiRouteFactory.create(context,
                                context.registerReceiver(null, new IntentFilter("android.media.action.HDMI_AUDIO_PLUG")),
                                attributes, device, devices));
                    }
                }
                return;
            }
            default: {
                // Reads the currently routed device and, when there is one, hands it to case 28 on
                // the model's handler so the route update runs on that handler's thread.
                HdmiAudioPlugBroadCastReceiverModel model = (HdmiAudioPlugBroadCastReceiverModel) this.target;
                AudioDeviceInfo routedDevice = ((AudioRouting) this.argument).getRoutedDevice();
                // A null routed device posts nothing; an AudioDeviceInfo is not a Context, so the
                // target-first constructor is used.
                if (routedDevice != null) {
                    ((Handler) model.handler).post(new RunnableTask(model, routedDevice, 28));
                }
                return;
            }
        }
    }
}
