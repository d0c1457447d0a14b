/*
 * Bundles many unrelated jobs behind one class, each picked by the constructor and held in the
 * shared field holder, which every method casts to the one type it needs. The jobs are: a public
 * suffix rule set, player controls, bookmark storage in shared preferences, browser tab switching,
 * Matroska element callbacks, MediaCodec input forwarding, and merging seek tables. A caller must
 * build an instance with the holder type its methods expect, or the casts throw
 * ClassCastException. The field kind chooses the branch wherever one method serves two holder
 * types: 3 means DualPlayerOverlay, any other value means VideoPlayerActivity, and 17 changes
 * toString. Some paths need calls in a set order. addCue fills the map that buildIndex later
 * merges. Matroska master-element resets come before the child-element callbacks that fill the
 * reset fields.
 */
package app.download;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebSettings;

import com.cjcj.videoload.R;
import com.lannetra.videoload.MainActivity;
import com.lannetra.videoload.VideoPlayerActivity;

import aspect.MethodExecution;
import audio.AudioRenderer;
import audio.EventDispatcher;
import audio.EventRunnable;
import base.Log2;
import base.ObjectPool;
import base.ParsableBuffer;
import base.Vp9Signature;
import codec.OutputCodec;
import core.ColorMapping;
import core.Constants;
import core.ParserException;
import data.VideoDatabase;
import decoder.SampleData;
import events.EventListener;
import events.Listener;
import events.MediaInfo;
import events.Result;
import extractor.DrmInitData;
import extractor.ExtractorInput;
import extractor.SeekTable;
import grid.Cell;
import matroska.ElementReader;
import matroska.MatroskaReader;
import matroska.TimeInfo;
import matroska.TrackInfo;
import observer.Observer;
import parse.ParseContext;
import source.Source;
import text.SeekMap;
import audio.Assertions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VersatileHandler implements SeekMap, OutputCodec, Source, Observer {
    public static VersatileHandler instance;
    /**
     * Set once by a constructor and never changed. resume, seekTo, isReady, getPosition and
     * getCurrentStream compare it with 3 to pick DualPlayerOverlay over VideoPlayerActivity.
     * toString compares it with 17, and the int constructor compares it with 19, 23 and 25 to
     * build a holder.
     */
    public final int kind;
    /**
     * Backing object whose type depends on the constructor that ran. It can be a HashSet,
     * SharedPreferences, a player, a MainActivity, a MatroskaReader, a MediaCodec, a LinkedHashMap
     * or a Cell grid. The constructor taking an int and a boolean leaves it null.
     */
    public Object holder;

    /**
     * Builds the kind 0 instance whose holder is a HashSet of public suffix rules read from a raw
     * resource, one rule per line.
     */
    public VersatileHandler(Activity activity) {
        this.kind = 0;
        this.holder = new HashSet();
        // The reader is read as UTF-8 and is closed by try-with-resources both when the end of
        // file is reached and when an IOException escapes.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(activity.getResources().openRawResource(R.raw.public_suffix_list), StandardCharsets.UTF_8))) {
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    // A null line means end of file, so the constructor returns normally with
                    // every accepted rule in the set.
                    return;
                }
                String rule = line.trim();
                // Blank lines and lines starting with "//" are skipped. Each kept rule has already
                // been trimmed, so surrounding whitespace never reaches the set.
                if (!rule.isEmpty() && !rule.startsWith("//")) {
                    // Keep the exception ("!") and wildcard ("*.") prefixes in front of the ASCII form
                    String prefix = "!";
                    // The prefix is "!" for an exception rule, "*." for a wildcard, and ""
                    // otherwise. Only the part after it goes through IDN.toASCII. For example,
                    // "*.xn" keeps "*." and converts "xn". A plain rule is converted whole.
                    if (!rule.startsWith("!")) {
                        prefix = rule.startsWith("*.") ? "*." : "";
                    }
                    // Root-locale lowercasing keeps letters like "I" from changing under a Turkish
                    // default locale. A rule that IDN.toASCII rejects with
                    // IllegalArgumentException is left out and reading continues.
                    try {
                        ((HashSet) this.holder).add(prefix + IDN.toASCII(rule.substring(prefix.length())).toLowerCase(Locale.ROOT));
                    } catch (IllegalArgumentException unused) {
                    }
                }
            }
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so the constructor never returns an instance
            // built from part of the list.
            throw new IllegalStateException("Cannot read public suffix list", e);
        }
    }

    public static Listener create(ParseContext context) {
        new ObjectPool(5);
        context.getClass();
        new HashMap<>();
        throw null;
    }

    /**
     * Joins labels[start..] with dots and puts no dot before the first or after the last label.
     * For example, {"a","b","c"} with start 1 gives "b.c". A start at or past the array length
     * returns "", and a negative start throws ArrayIndexOutOfBoundsException.
     */
    public static String joinLabels(String[] labels, int start) {
        StringBuilder builder = new StringBuilder();
        for (; start < labels.length; start++) {
            if (builder.length() > 0) {
                builder.append('.');
            }
            builder.append(labels[start]);
        }
        return builder.toString();
    }

    /**
     * Needs an AudioRenderer as holder. It logs the error first, then posts an EventRunnable
     * tagged 7 to the renderer's dispatcher. When the dispatcher has no handler, the error is only
     * logged and no listener hears of it.
     */
    public final void onAudioSinkError(Exception exc) {
        Log2.e("MediaCodecAudioRenderer", "Audio sink error", exc);
        EventDispatcher eventDispatcher = ((AudioRenderer) this.holder).eventDispatcher;
        Handler handler = eventDispatcher.handler;
        if (handler != null) {
            handler.post(new EventRunnable(eventDispatcher, exc, 7));
        }
    }

    /**
     * Restarts playback. For kind 3 it clears restartPending first. For the single player it
     * clears ended before start and refreshes the play/pause icon after, so the icon reflects the
     * playing state.
     */
    public final void resume() {
        switch (this.kind) {
            case 3:
                DualPlayerOverlay dualPlayerOverlay = (DualPlayerOverlay) this.holder;
                dualPlayerOverlay.restartPending = false;
                dualPlayerOverlay.videoView.start();
                return;
            default:
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) this.holder;
                videoPlayerActivity.ended = false;
                videoPlayerActivity.videoView.start();
                videoPlayerActivity.updatePlayPauseIcon();
                return;
        }
    }

    /**
     * Only the single player has a mark tools button.
     */
    public final void updateMarkToolsButton() {
        if (this.kind != 3) {
            ((VideoPlayerActivity) this.holder).updateMarkToolsButton();
        }
    }

    /**
     * Despite its name, it returns the player's duration as reported by getDuration on the overlay
     * or the activity.
     */
    public final int getCurrentStream() {
        switch (this.kind) {
            case 3:
                return ((DualPlayerOverlay) this.holder).getDuration();
            default:
                return ((VideoPlayerActivity) this.holder).getDuration();
        }
    }

    /**
     * Needs SharedPreferences as holder. It reads the JSON array stored under key and turns each
     * object into a Bookmark. A missing title or url becomes "" and a missing time becomes 0
     * through the opt getters. A missing key reads as "[]" and yields an empty list.
     */
    public final ArrayList loadEntries(String key) {
        ArrayList arrayList = new ArrayList();
        try {
            // A stored value that is not valid JSON throws here, and the catch below then returns
            // an empty list.
            JSONArray jSONArray = new JSONArray(((SharedPreferences) this.holder).getString(key, "[]"));
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                arrayList.add(new Bookmark(jSONObject.optString("title"), jSONObject.optString("url"), jSONObject.optLong("time")));
            }
        } catch (Exception unused) {
        }
        return arrayList;
    }

    /**
     * Ready means loaded, not seeking or scrubbing, and past the time set by the last seek.
     */
    public final boolean isReady() {
        switch (this.kind) {
            case 3:
                DualPlayerOverlay dualPlayerOverlay = (DualPlayerOverlay) this.holder;
                // seekHoldUntil is set by seekTo to one second after the seek. A seek made when
                // the clock reads 5000 ms keeps the overlay not ready until 6000 ms, even if it is
                // loaded and not scrubbing.
                if (dualPlayerOverlay.active && !dualPlayerOverlay.scrubbing && System.currentTimeMillis() >= dualPlayerOverlay.seekHoldUntil) {
                    return true;
                }
                return false;
            default:
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) this.holder;
                // The single player checks prepared, seeking and seekOverlayUntil the same way the
                // overlay does.
                if (videoPlayerActivity.prepared && !videoPlayerActivity.seeking && System.currentTimeMillis() >= videoPlayerActivity.seekOverlayUntil) {
                    return true;
                }
                return false;
        }
    }

    public final void play(EventListener eventListener) {
    }

    public final void onUpdate(Object state) {
    }

    /**
     * Overwrites everything stored under key with the given entries, in list order. Each entry
     * must be a Bookmark or the loop throws ClassCastException. An entry whose put fails is left
     * out of the array.
     */
    public final void saveEntries(String key, List entries) {
        JSONArray jSONArray = new JSONArray();
        for (Bookmark bookmark : (List<Bookmark>) entries) {
            JSONObject jSONObject = new JSONObject();
            try {
                jSONObject.put("title", bookmark.title);
                jSONObject.put("url", bookmark.url);
                jSONObject.put("time", bookmark.time);
                jSONArray.put(jSONObject);
            } catch (Exception unused) {
            }
        }
        ((SharedPreferences) this.holder).edit().putString(key, jSONArray.toString()).apply();
    }

    /**
     * For kind 3 it clears restartPending, records the target and holds readiness for 1000 ms
     * before seeking the VideoView. isReady stays false during that hold. Other kinds hand the
     * whole seek to VideoPlayerActivity.seekToPosition.
     */
    public final void seekTo(int position) {
        switch (this.kind) {
            case 3:
                DualPlayerOverlay dualPlayerOverlay = (DualPlayerOverlay) this.holder;
                dualPlayerOverlay.restartPending = false;
                dualPlayerOverlay.lastSeekPosition = position;
                dualPlayerOverlay.seekHoldUntil = System.currentTimeMillis() + 1000L;
                dualPlayerOverlay.videoView.seekTo(position);
                return;
            default:
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) this.holder;
                videoPlayerActivity.seekToPosition(position);
                return;
        }
    }

    /**
     * Needs MainActivity as holder. It makes the activity point at the tab's WebView, video list,
     * scroll positions, url, title and pending check, then redraws the browser chrome for that
     * tab.
     */
    public final void applyState(BrowserTab state) {
        MainActivity mainActivity = (MainActivity) this.holder;
        mainActivity.webView = state.webView;
        mainActivity.detectedVideos = state.detectedVideos;
        mainActivity.scrollPositions = state.scrollPositions;
        mainActivity.currentPageUrl = state.url;
        mainActivity.currentPageTitle = state.title;
        mainActivity.pageCheckPending = state.pageCheckPending;
        // Dismissing the address input before setText keeps an open edit from staying over the
        // tab's url.
        mainActivity.dismissAddressInput();
        String url = state.url;
        // "about:blank" shows as an empty address bar. Any other url, including "", is shown as it
        // is.
        mainActivity.addressBar.setText("about:blank".equals(url) ? "" : url);
        // Progress is read from the WebView just assigned above. Running this before the
        // assignment would show the previous tab's progress.
        mainActivity.progressBar.setProgress(mainActivity.webView.getProgress());
        // The bar shows while loading is under 100 and hides after.
        mainActivity.progressBar.setVisibility(mainActivity.webView.getProgress() < 100 ? View.VISIBLE : View.GONE);
        mainActivity.updateNavButtons();
        // The count passed on is the number of detected videos whose page url matches this tab's
        // url.
        mainActivity.updateDetectFab(mainActivity.detectedVideos.findByPageUrl(url).size());
        // Scans are scheduled only for a non-empty url, so an empty tab starts none.
        if (!url.isEmpty()) {
            mainActivity.scheduleVideoScans(url);
        }
    }

    /**
     * Called when a master element starts at contentPosition with payload size contentSize. It resets the state
     * that the element's children fill in, and first throws NullPointerException if the reader has
     * no output.
     */
    public final void onMasterElement(int id, long contentPosition, long contentSize) throws ParserException {
        MatroskaReader reader = (MatroskaReader) this.holder;
        reader.output.getClass();
        // Each known id resets a different piece of reader state. The id tests run as nested
        // inequalities, so only one branch acts, and an unknown id returns without changing
        // anything.
        if (id != 128) {
            if (id != 160) {
                if (id != 174) {
                    if (id != 187) {
                        // Both seek fields go back to -1 so the integer and binary callbacks for
                        // this entry fill them fresh.
                        if (id == 19899) {
                            reader.seekEntryId = -1;
                            reader.seekEntryPosition = -1L;
                            return;
                        } else if (id == 20533) {
                            reader.assertInTrackEntry(id);
                            reader.currentTrack.hasContentEncryption = true;
                            return;
                        } else if (id == 408125543) {
                            long segmentPosition = reader.segmentContentPosition;
                            if (segmentPosition == -1 || segmentPosition == contentPosition) {
                                reader.segmentContentPosition = contentPosition;
                                reader.segmentContentSize = contentSize;
                                return;
                            }
                            throw ParserException.createMalformed("Multiple Segment elements not supported", null);
                        } else if (id != 475249515) {
                            if (id == 524531317) {
                                // When a cues position is known but cues have not been sought yet,
                                // the cluster is not started. seekForCues is raised instead, and
                                // the cluster is handled once cuesSeekDone is set.
                                if (reader.cuesContentPosition == -1 || reader.cuesSeekDone) {
                                    reader.onClusterStart();
                                    return;
                                } else {
                                    reader.seekForCues = true;
                                    return;
                                }
                            } else if (id == 182) {
                                // A new chapter holder starts with both times at
                                // -9223372036854775807, which is Long.MIN_VALUE + 1, until its
                                // integer children set them.
                                TimeInfo timeInfo = new TimeInfo();
                                timeInfo.startTime = -9223372036854775807L;
                                timeInfo.endTime = -9223372036854775807L;
                                reader.currentChapter = timeInfo;
                                return;
                            } else if (id == 183 && !reader.seekMapSent) {
                                reader.assertInCues(id);
                                reader.cueTrackNumber = -1;
                                reader.cueClusterPosition = -1L;
                                reader.cueRelativePosition = -1L;
                                return;
                            } else {
                                return;
                            }
                        } else if (!reader.seekMapSent) {
                            reader.inCues = true;
                            return;
                        } else {
                            return;
                        }
                    } else if (!reader.seekMapSent) {
                        reader.assertInCues(id);
                        reader.cueTimeUs = -9223372036854775807L;
                        return;
                    } else {
                        return;
                    }
                }
                // A new track entry starts from defaults. Most numeric fields are -1 for unknown.
                // Luminance defaults are 1000 and 200, channel count 1 and sample rate 8000. The
                // track is flagged default with language "eng". Later integer and string callbacks
                // overwrite only the fields present in the file.
                TrackInfo trackInfo = new TrackInfo();
                trackInfo.width = -1;
                trackInfo.height = -1;
                trackInfo.bitsPerChannel = -1;
                trackInfo.displayWidth = -1;
                trackInfo.displayHeight = -1;
                trackInfo.displayUnit = 0;
                trackInfo.projectionType = -1;
                trackInfo.projectionPoseYaw = 0.0f;
                trackInfo.projectionPosePitch = 0.0f;
                trackInfo.projectionPoseRoll = 0.0f;
                trackInfo.projectionData = null;
                trackInfo.stereoMode = -1;
                trackInfo.colorSpace = -1;
                trackInfo.colorTransfer = -1;
                trackInfo.colorRange = -1;
                trackInfo.maxContentLuminance = 1000;
                trackInfo.maxFrameAverageLuminance = 200;
                trackInfo.primaryRChromaticityX = -1.0f;
                trackInfo.primaryRChromaticityY = -1.0f;
                trackInfo.primaryGChromaticityX = -1.0f;
                trackInfo.primaryGChromaticityY = -1.0f;
                trackInfo.primaryBChromaticityX = -1.0f;
                trackInfo.primaryBChromaticityY = -1.0f;
                trackInfo.whitePointChromaticityX = -1.0f;
                trackInfo.whitePointChromaticityY = -1.0f;
                trackInfo.maxMasteringLuminance = -1.0f;
                trackInfo.minMasteringLuminance = -1.0f;
                trackInfo.channelCount = 1;
                trackInfo.audioBitDepth = -1;
                trackInfo.pcmEncoding = -1;
                trackInfo.sampleRate = 8000;
                trackInfo.codecDelayNs = 0L;
                trackInfo.seekPreRollNs = 0L;
                trackInfo.flagOriginal = false;
                trackInfo.flagDefault = true;
                trackInfo.language = "eng";
                reader.currentTrack = trackInfo;
                // The webm flag is copied from the reader, so it reflects whatever DocType
                // onStringElement saw before this track began.
                trackInfo.isWebm = reader.isWebm;
                return;
            }
            // A new block group clears the reference flag and discard padding, so values from the
            // previous group do not carry over.
            reader.blockHasReferenceBlock = false;
            reader.blockDiscardPadding = 0L;
            return;
        }
        // Clears the current chapter's title and language. requireChapter is called once per
        // field.
        reader.requireChapter(id).title = null;
        reader.requireChapter(id).language = null;
    }

    /**
     * Stores string elements into the current track, the current chapter or the reader's webm
     * flag. Ids it does not know are ignored without error.
     */
    public final void onStringElement(int id, String value) throws ParserException {
        MatroskaReader reader = (MatroskaReader) this.holder;
        if (id != 133) {
            if (id != 134) {
                if (id != 17026) {
                    if (id != 17276) {
                        if (id != 21358) {
                            if (id != 2274716) {
                                return;
                            }
                            reader.assertInTrackEntry(id);
                            reader.currentTrack.language = value;
                            return;
                        }
                        reader.assertInTrackEntry(id);
                        reader.currentTrack.name = value;
                        return;
                    }
                    reader.requireChapter(id).language = value;
                    return;
                }
                // Only "webm" and "matroska" are accepted as DocType. Any other value throws
                // before isWebm is touched.
                if (!"webm".equals(value) && !"matroska".equals(value)) {
                    throw ParserException.createMalformed("DocType " + value + " not supported", null);
                }
                // Compared exactly, so "webm" sets true and "matroska" sets false.
                reader.isWebm = value.equals("webm");
                return;
            }
            reader.assertInTrackEntry(id);
            reader.currentTrack.codecId = value;
            return;
        }
        reader.requireChapter(id).title = value;
    }

    // Removes the entry when the url is already a favorite, otherwise adds it in front
    public synchronized void addFavorite(String title, String url) {
        // The whole list is loaded, changed and saved inside one synchronized call. Other
        // synchronized methods on this object cannot interleave their own read and write.
        ArrayList favorites = getFavorites();
        if (!favorites.removeIf(new NameMatchPredicate(url, 2))) {
            // A null or blank title falls back to the url. Otherwise surrounding spaces are
            // trimmed, so "  News " is stored as "News".
            if (title == null || title.trim().isEmpty()) {
                title = url;
            } else {
                title = title.trim();
            }
            // A new favorite is put at index 0 with the current clock time, so the newest favorite
            // comes first.
            favorites.add(0, new Bookmark(title, url, System.currentTimeMillis()));
        }
        saveEntries("favorites", favorites);
    }

    @Override
    public final int compareTimestamp(long time) {
        return time < 0 ? 0 : -1;
    }

    @Override
    public final void prepare() {
    }

    public final void onMetadata(EventListener eventListener) {
    }

    @Override
    public final void setParameters(Bundle bundle) {
        ((MediaCodec) this.holder).setParameters(bundle);
    }

    @Override
    public final void queueSecureInputBuffer(int index, SampleData sampleData, long presentationTimeUs, int flags) {
        ((MediaCodec) this.holder).queueSecureInputBuffer(index, 0, sampleData.cryptoInfo, presentationTimeUs, flags);
    }

    @Override
    public final void queueInputBuffer(int index, int size, long presentationTimeUs, int flags) {
        ((MediaCodec) this.holder).queueInputBuffer(index, 0, size, presentationTimeUs, flags);
    }

    @Override
    public final void flush() {
    }

    @Override
    public final long getEventTime(int index) {
        Assertions.checkArgument(index == 0);
        return 0L;
    }

    /**
     * Needs a LinkedHashMap as holder, as the int constructor builds for kind 25. A table is keyed
     * by its first time. A table with no times is ignored. A second table with the same first time
     * is dropped, so the first one added wins.
     */
    public final void addCue(SeekTable seekTable) {
        Map map = (LinkedHashMap) this.holder;
        long[] times = seekTable.times;
        if (times.length > 0 && !map.containsKey(times[0])) {
            map.put(seekTable.times[0], seekTable);
        }
    }

    /**
     * Ignores null or empty urls and urls whose host equals the fixed excluded host, compared
     * without case. If url parsing throws, the url is treated as not excluded and is recorded.
     */
    public final synchronized void addHistory(String title, String url) {
        if (url != null && !url.isEmpty()) {
            boolean isExcludedHost;
            try {
                String host = Uri.parse(url).getHost();
                if (host != null && "media.example".equalsIgnoreCase(host)) {
                    isExcludedHost = true;
                } else {
                    isExcludedHost = false;
                }
            } catch (Exception unused) {
                isExcludedHost = false;
            }
            if (!isExcludedHost) {
                ArrayList history = getHistory();
                // Any earlier entry matching this url is removed first, so revisiting a page moves
                // it to the front instead of duplicating it.
                history.removeIf(new NameMatchPredicate(url, 3));
                if (title == null || title.trim().isEmpty()) {
                    title = url;
                } else {
                    title = title.trim();
                }
                history.add(0, new Bookmark(title, url, System.currentTimeMillis()));
                // At most 200 entries are saved. With 200 stored, a new visit makes 201 in memory
                // and saves the first 200, dropping the oldest.
                saveEntries("history", history.size() > 200 ? history.subList(0, 200) : history);
            }
        }
    }

    /**
     * Reads a binary element's payload of contentSize bytes. For blocks (161, 163) the progress lives in
     * reader.blockState: 0 before the track number, 1 once it is read, 2 once the header and lace
     * sizes are parsed, so each stage runs once per block. Other ids fill the current track or
     * seek entry, and an unknown id throws.
     */
    public final void parseBlock(int id, int contentSize, ExtractorInput extractorInput) throws ParserException {
        MatroskaReader reader = (MatroskaReader) this.holder;
        ElementReader elementReader = reader.varintReader;
        SparseArray sparseArray = reader.tracks;
        ParsableBuffer seekEntryIdBytes = reader.seekEntryIdBytes;
        ParsableBuffer scratch = reader.scratch;
        // Block progress lives on the reader rather than in locals, so a call that stops partway
        // can be repeated without rereading finished stages.
        if (id == 161 || id == 163) {
            if (reader.blockState == 0) {
                // The track number is a varint of up to 8 bytes. Its byte length is kept because
                // every payload size below is contentSize minus this length.
                reader.blockTrackNumber = (int) elementReader.readUnsignedVarint(extractorInput, false, true, 8);
                reader.blockTrackNumberLength = elementReader.lastLength;
                reader.blockDurationUs = -9223372036854775807L;
                reader.blockState = 1;
                scratch.reset(0);
            }
            // A track number with no known track makes the rest of the payload be skipped, which
            // is contentSize minus the track-number length. The state goes back to 0 for the next
            // block.
            TrackInfo trackInfo = (TrackInfo) sparseArray.get(reader.blockTrackNumber);
            if (trackInfo == null) {
                extractorInput.skipFully(contentSize - reader.blockTrackNumberLength);
                reader.blockState = 0;
                return;
            }
            // Throws NullPointerException when the track has no output, before any header bytes
            // are read.
            trackInfo.output.getClass();
            if (reader.blockState == 1) {
                // Reads three header bytes into scratch. Bytes 0-1 are the relative timecode and
                // byte 2 is the flags byte that the lacing and key-frame tests use.
                reader.readScratch(extractorInput, 3);
                // Bits 1-2 of the flags byte select the lacing mode
                int lacing = (scratch.data[2] & 6) >> 1;
                if (lacing == 0) {
                    reader.blockSampleCount = 1;
                    // The sizes array is kept between blocks and reallocated only when too small.
                    // It grows to at least double its length, so repeated blocks rarely allocate.
                    int[] sizes = reader.blockSampleSizes;
                    if (sizes == null) {
                        sizes = new int[1];
                    } else if (sizes.length < 1) {
                        sizes = new int[Math.max(sizes.length * 2, 1)];
                    }
                    reader.blockSampleSizes = sizes;
                    // Without lacing, the single sample is the rest of the payload: contentSize = 500 with
                    // a 1-byte track number gives 500 - 1 - 3 = 496.
                    sizes[0] = contentSize - reader.blockTrackNumberLength - 3;
                } else {
                    reader.readScratch(extractorInput, 4);
                    // The fourth header byte holds the lace count minus one. A byte of 3 means 4
                    // samples.
                    int sampleCount = (scratch.data[3] & 0xff) + 1;
                    reader.blockSampleCount = sampleCount;
                    int[] sizes = reader.blockSampleSizes;
                    if (sizes == null) {
                        sizes = new int[sampleCount];
                    } else if (sizes.length < sampleCount) {
                        // Growing from 4 to hold 6 samples allocates max(8, 6) = 8 slots. The old
                        // contents are not copied, because every used slot is written below.
                        sizes = new int[Math.max(sizes.length * 2, sampleCount)];
                    }
                    reader.blockSampleSizes = sizes;
                    if (lacing != 2) {
                        if (lacing == 1) {
                            // Xiph lacing: each size is a run of 255 bytes ended by a smaller byte
                            int sampleIndex = 0;
                            int totalSize = 0;
                            int headerSize = 4;
                            int lastIndex;
                            int[] laceSizes;
                            while (true) {
                                // Every lace but the last reads a stored size. The last lace's
                                // size is derived after the loop.
                                lastIndex = reader.blockSampleCount - 1;
                                laceSizes = reader.blockSampleSizes;
                                if (sampleIndex >= lastIndex) {
                                    break;
                                }
                                laceSizes[sampleIndex] = 0;
                                while (true) {
                                    // Each lace size is the sum of its bytes up to the first byte
                                    // that is not 255. Bytes 255 then 40 give 295, and headerSize
                                    // moves past both bytes.
                                    int next = headerSize + 1;
                                    reader.readScratch(extractorInput, next);
                                    int value = scratch.data[headerSize] & 0xff;
                                    int sampleSize = reader.blockSampleSizes[sampleIndex] += value;
                                    if (value != 255) {
                                        totalSize += sampleSize;
                                        sampleIndex++;
                                        headerSize = next;
                                        break;
                                    }
                                    headerSize = next;
                                }
                            }
                            // The last lace has no stored size; it takes what remains. With contentSize =
                            // 100, a 1-byte track number and one Xiph byte of 30, headerSize is 5,
                            // so the last sample is 100 - 1 - 5 - 30 = 64 bytes.
                            laceSizes[lastIndex] = contentSize - reader.blockTrackNumberLength - headerSize - totalSize;
                        } else {
                            if (lacing != 3) {
                                throw ParserException.createMalformed("Unexpected lacing value: " + lacing, null);
                            }
                            // EBML lacing: first size is a varint, later ones are signed differences
                            int sampleIndex = 0;
                            int totalSize = 0;
                            int headerSize = 4;
                            int lastIndex;
                            int[] laceSizes;
                            while (true) {
                                lastIndex = reader.blockSampleCount - 1;
                                laceSizes = reader.blockSampleSizes;
                                if (sampleIndex >= lastIndex) {
                                    break;
                                }
                                laceSizes[sampleIndex] = 0;
                                int position = headerSize + 1;
                                reader.readScratch(extractorInput, position);
                                // A zero first byte has no marker bit, so the varint length cannot
                                // be found and the block is rejected.
                                if (scratch.data[headerSize] == 0) {
                                    throw ParserException.createMalformed("No valid varint length mask found", null);
                                }
                                int lengthIndex = 0;
                                long size;
                                int end;
                                while (true) {
                                    if (lengthIndex >= 8) {
                                        size = 0L;
                                        end = position;
                                        break;
                                    }
                                    // The position of the highest set bit gives the varint length.
                                    // lengthIndex counts the zero bits before it, which is also
                                    // the number of extra bytes to read.
                                    int mask = 1 << 7 - lengthIndex;
                                    if ((scratch.data[headerSize] & mask) == 0) {
                                        lengthIndex++;
                                        continue;
                                    }
                                    end = position + lengthIndex;
                                    reader.readScratch(extractorInput, end);
                                    // The marker bit is cleared and the remaining bytes are
                                    // shifted in big-endian order. A single byte 0x81 gives 1.
                                    size = scratch.data[headerSize] & 0xff & ~mask;
                                    for (; position < end; position++) {
                                        size = size << 8 | scratch.data[position] & 0xff;
                                    }
                                    if (sampleIndex > 0) {
                                        // Sizes after the first are stored as signed differences
                                        // with a bias of 2^(7*length+6)-1. For a one-byte value
                                        // the bias is 63, so 0x81 gives 1-63 = -62, and 0xBF gives
                                        // 0, meaning the same size as the previous lace.
                                        size -= (1L << lengthIndex * 7 + 6) - 1L;
                                    }
                                    break;
                                }
                                // The difference must fit in an int before it is added to the
                                // previous size.
                                if (size < -2147483648L || size > 2147483647L) {
                                    throw ParserException.createMalformed("EBML lacing sample size out of range.", null);
                                }
                                int sampleSize = (int) size;
                                int[] currentSizes = reader.blockSampleSizes;
                                if (sampleIndex != 0) {
                                    // A difference is turned into an absolute size by adding the
                                    // previous lace's size. A previous size of 100 with a
                                    // difference of -62 gives 38.
                                    sampleSize += currentSizes[sampleIndex - 1];
                                }
                                currentSizes[sampleIndex] = sampleSize;
                                totalSize += sampleSize;
                                sampleIndex++;
                                headerSize = end;
                            }
                            // The last lace again takes the remaining bytes, after subtracting the
                            // track number, the whole lace header and every earlier lace.
                            laceSizes[lastIndex] = contentSize - reader.blockTrackNumberLength - headerSize - totalSize;
                        }
                    } else {
                        // With fixed-size lacing the remaining bytes are split evenly and the
                        // remainder is dropped. contentSize 301 with a 1-byte track number leaves
                        // 296, and with 4 samples that is 74 each.
                        int size = contentSize - reader.blockTrackNumberLength - 4;
                        int count = reader.blockSampleCount;
                        Arrays.fill(sizes, 0, count, size / count);
                    }
                }
                byte[] data = scratch.data;
                // The high byte is signed, so the relative timecode can be negative. Bytes 0xFF
                // 0xFE give -256 | 254 = -2.
                int high = data[0] << 8;
                int timecode = data[1] & 0xff | high;
                long clusterTimecodeUs = reader.clusterTimecodeUs;
                // Block time is the scaled relative timecode added to the current cluster time.
                reader.blockTimeUs = reader.scaleTimecodeToUs(timecode) + clusterTimecodeUs;
                // Samples get flag 1 when the track's type is 1, or when the block is id 163 with
                // the top flags bit set. Every other case gets 0.
                reader.blockFlags = trackInfo.type != 1 && (id != 163 || (scratch.data[2] & 0x80) != 128) ? 0 : 1;
                // Stage 2 with the sample index at 0 means the next call goes straight to writing
                // samples.
                reader.blockState = 2;
                reader.blockSampleIndex = 0;
            }
            // For id 163 each sample is written and committed at once. Sample n is offset by n
            // times the default duration in ns over 1000. With 20,000,000 ns, sample 2 lands
            // 40,000 µs after the block time.
            if (id == 163) {
                while (true) {
                    int index = reader.blockSampleIndex;
                    if (index >= reader.blockSampleCount) {
                        break;
                    }
                    int size = reader.writeSampleData(extractorInput, trackInfo, reader.blockSampleSizes[index], false);
                    long blockTimeUs = reader.blockTimeUs;
                    reader.commitSampleToOutput(trackInfo, reader.blockSampleIndex * trackInfo.defaultSampleDurationNs / 1000 + blockTimeUs, reader.blockFlags, size, 0);
                    reader.blockSampleIndex++;
                }
                // The state returns to 0 only after every sample is committed, so the next block
                // starts by reading its track number.
                reader.blockState = 0;
                return;
            }
            // For id 161 samples are written but not committed. Each slot is replaced with the
            // size that writeSampleData returns. blockState stays at 2, which the id 165 branch
            // below requires.
            while (true) {
                int index = reader.blockSampleIndex;
                if (index >= reader.blockSampleCount) {
                    return;
                }
                int[] sizes = reader.blockSampleSizes;
                sizes[index] = reader.writeSampleData(extractorInput, trackInfo, sizes[index], true);
                reader.blockSampleIndex++;
            }
        }
        // Binary elements other than block data. Each known id either fills a field of the current
        // track or seek entry, or is skipped. Any other id throws.
        if (id != 165) {
            if (id != 16877) {
                if (id != 16981) {
                    if (id != 18402) {
                        if (id != 21419) {
                            if (id != 25506) {
                                if (id != 30322) {
                                    throw ParserException.createMalformed("Unexpected id: " + id, null);
                                }
                                reader.assertInTrackEntry(id);
                                // Projection private data is copied whole into a new array of
                                // exactly contentSize bytes.
                                extractorInput.readFully(reader.currentTrack.projectionData = new byte[contentSize], 0, contentSize);
                                return;
                            }
                            reader.assertInTrackEntry(id);
                            // Codec private bytes are stored as read, with no parsing here.
                            extractorInput.readFully(reader.currentTrack.codecPrivate = new byte[contentSize], 0, contentSize);
                            return;
                        }
                        // Seek ids shorter than 4 bytes are right-aligned into a zeroed 4-byte
                        // buffer, so 2 bytes 0x12 0x34 read as 0x00001234. An contentSize above 4 gives a
                        // negative offset.
                        Arrays.fill(seekEntryIdBytes.data, (byte) 0);
                        extractorInput.readFully(seekEntryIdBytes.data, 4 - contentSize, contentSize);
                        seekEntryIdBytes.setPosition(0);
                        reader.seekEntryId = (int) seekEntryIdBytes.readUnsignedInt();
                        return;
                    }
                    // The key id is read before the track-entry check. If that check throws, the
                    // bytes have already been consumed from the input.
                    byte[] initData = new byte[contentSize];
                    extractorInput.readFully(initData, 0, contentSize);
                    reader.assertInTrackEntry(id);
                    reader.currentTrack.cryptoData = new DrmInitData(1, 0, 0, initData);
                    return;
                }
                reader.assertInTrackEntry(id);
                // These bytes are kept on the track exactly as read.
                extractorInput.readFully(reader.currentTrack.sampleStrippedBytes = new byte[contentSize], 0, contentSize);
                return;
            }
            reader.assertInTrackEntry(id);
            TrackInfo trackInfo = reader.currentTrack;
            int type = trackInfo.blockAddIdType;
            // Configuration bytes are kept only for the two block-add id types tested here. Any
            // other type has its payload skipped so the input stays aligned.
            if (type != 1685485123 && type != 1685480259) {
                extractorInput.skipFully(contentSize);
                return;
            }
            extractorInput.readFully(trackInfo.dolbyVisionConfigBytes = new byte[contentSize], 0, contentSize);
            return;
        }
        // Block additions are handled only while a block is at stage 2, meaning its header has
        // been parsed and blockTrackNumber names its track.
        if (reader.blockState == 2) {
            TrackInfo trackInfo = (TrackInfo) sparseArray.get(reader.blockTrackNumber);
            int additionalId = reader.blockAdditionalId;
            ParsableBuffer additionalData = reader.blockAdditionalData;
            // Only additional id 4 on a track whose codec id is exactly "V_VP9" is read. Every
            // other addition is skipped.
            if (additionalId != 4 || !"V_VP9".equals(trackInfo.codecId)) {
                extractorInput.skipFully(contentSize);
                return;
            }
            // The buffer is sized to contentSize before reading so its data array can hold the
            // whole payload.
            additionalData.reset(contentSize);
            extractorInput.readFully(additionalData.data, 0, contentSize);
            // When raw block additions are requested, the data is kept even if it starts with the
            // signature.
            if (!reader.rawBlockAdditions) {
                byte[] data = additionalData.data;
                byte[] signature = Vp9Signature.SIGNATURE;
                // Data starting with the signature is dropped
                if (contentSize >= signature.length) {
                    for (int index = 0; index < signature.length; index++) {
                        if (data[index] != signature[index]) {
                            return;
                        }
                    }
                    additionalData.reset(0);
                }
            }
        }
    }

    /**
     * Gives the playback position from the overlay for kind 3 and from the single player
     * otherwise.
     */
    public final int getPosition() {
        switch (this.kind) {
            case 3:
                return ((DualPlayerOverlay) this.holder).getPosition();
            default:
                return ((VideoPlayerActivity) this.holder).getPosition();
        }
    }

    /**
     * Always reads from preferences, so it reflects the latest saveEntries. Each call returns a
     * new list the caller may change freely.
     */
    public final synchronized ArrayList<Bookmark> getFavorites() {
        return loadEntries("favorites");
    }

    @Override
    public final List getSeekPoints(long time) {
        return time >= 0 ? (List) this.holder : Collections.EMPTY_LIST;
    }

    public final MediaInfo getDuration() {
        return null;
    }

    public final Result getSource() {
        return (Result) this.holder;
    }

    public final UUID getUuid() {
        // Returns the fixed empty UUID constant, whatever the holder holds.
        return Constants.EMPTY_UUID;
    }

    @Override
    public final int getEventCount() {
        return 1;
    }

    public final int getCount() {
        return 1;
    }

    @Override
    public final void shutdown() {
    }

    @Override
    public final void start() {
    }

    public final int columnCount() {
        // Needs a Cell[][] holder and counts columns from the first row. An empty outer array
        // throws ArrayIndexOutOfBoundsException.
        return ((Cell[][]) this.holder)[0].length;
    }

    @Override
    public final String toString() {
        // For kind 17 the text is "execution(" followed by describe() on the MethodExecution
        // holder and ")". Other kinds use Object.toString.
        switch (this.kind) {
            case 17:
                StringBuilder sb = new StringBuilder();
                MethodExecution methodExecution = (MethodExecution) this.holder;
                return sb.append("method-execution".substring(7)).append("(").append(methodExecution.describe()).append(")").toString();
            default:
                return super.toString();
        }
    }

    /**
     * Reading may write. Entries matched by the URL filter are removed, and the list is stored
     * again only when something was removed.
     */
    public final synchronized ArrayList<Bookmark> getHistory() {
        ArrayList history = loadEntries("history");
        if (history.removeIf(new UrlFilterPredicate(0))) {
            saveEntries("history", history);
        }
        return history;
    }

    public final void onIntegerElement(int id, long value) throws ParserException {
        MatroskaReader reader = (MatroskaReader) this.holder;
        // Each id either stores a value, checks that a value is supported, or is ignored. A check
        // that passes stores nothing and falls through to the end of the method.
        if (id != 136) {
            if (id != 137) {
                if (id != 145) {
                    if (id != 146) {
                        if (id != 240) {
                            if (id != 241) {
                                if (id != 20529) {
                                    if (id != 20530) {
                                        // Chapter uid, taken as given.
                                        if (id == 29636) {
                                            reader.requireChapter(id).uid = value;
                                            return;
                                        }
                                        if (id == 29637) {
                                            reader.assertInTrackEntry(id);
                                            reader.currentTrack.uid = value;
                                            return;
                                        }
                                        switch (id) {
                                            case 131: {
                                                // The stored type is remapped: 1 becomes 2, 2
                                                // becomes 1, 17 becomes 3, 33 becomes 5, and any
                                                // other value becomes -1.
                                                int type = (int) value;
                                                if (type != 1) {
                                                    if (type != 2) {
                                                        if (type != 17) {
                                                            if (type != 33) {
                                                                reader.assertInTrackEntry(id);
                                                                reader.currentTrack.type = -1;
                                                                return;
                                                            }
                                                            reader.assertInTrackEntry(id);
                                                            reader.currentTrack.type = 5;
                                                            return;
                                                        }
                                                        reader.assertInTrackEntry(id);
                                                        reader.currentTrack.type = 3;
                                                        return;
                                                    }
                                                    reader.assertInTrackEntry(id);
                                                    reader.currentTrack.type = 1;
                                                    return;
                                                }
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.type = 2;
                                                return;
                                            }
                                            case 152:
                                                // Only a value of exactly 1 sets hidden. 0 or 2
                                                // leave it false.
                                                reader.requireChapter(id).hidden = value == 1L;
                                                return;
                                            case 155:
                                                // The block duration is stored in microseconds after
                                                // scaling, not as the raw timecode.
                                                reader.blockDurationUs = reader.scaleTimecodeToUs(value);
                                                return;
                                            case 159:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.channelCount = (int) value;
                                                return;
                                            case 176:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.width = (int) value;
                                                return;
                                            case 179:
                                                // Cue time is stored only before the seek map is
                                                // sent. Later values take the break below and are
                                                // dropped.
                                                if (!reader.seekMapSent) {
                                                    reader.assertInCues(id);
                                                    reader.cueTimeUs = reader.scaleTimecodeToUs(value);
                                                    return;
                                                }
                                                break;
                                            case 186:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.height = (int) value;
                                                return;
                                            case 215:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.number = (int) value;
                                                return;
                                            case 231:
                                                // The cluster time set here is added to each block's
                                                // relative time in parseBlock.
                                                reader.clusterTimecodeUs = reader.scaleTimecodeToUs(value);
                                                return;
                                            case 238:
                                                reader.blockAdditionalId = (int) value;
                                                return;
                                            case 247:
                                                // The cue's track number is stored only while cues
                                                // are still being gathered.
                                                if (!reader.seekMapSent) {
                                                    reader.assertInCues(id);
                                                    reader.cueTrackNumber = (int) value;
                                                    return;
                                                }
                                                break;
                                            case 251:
                                                // The presence of this element is enough. Its value
                                                // is not read.
                                                reader.blockHasReferenceBlock = true;
                                                return;
                                            case 16871:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.blockAddIdType = (int) value;
                                                return;
                                            case 16980:
                                                // This check and the four after it accept one value,
                                                // or one range, and otherwise throw. An accepted
                                                // value is not stored.
                                                if (value != 3L) {
                                                    throw ParserException.createMalformed("ContentCompAlgo " + value + " not supported", null);
                                                }
                                                break;
                                            case 17029:
                                                if (value < 1L || value > 2L) {
                                                    throw ParserException.createMalformed("DocTypeReadVersion " + value + " not supported", null);
                                                }
                                                break;
                                            case 17143:
                                                if (value != 1L) {
                                                    throw ParserException.createMalformed("EBMLReadVersion " + value + " not supported", null);
                                                }
                                                break;
                                            case 18401:
                                                if (value != 5L) {
                                                    throw ParserException.createMalformed("ContentEncAlgo " + value + " not supported", null);
                                                }
                                                break;
                                            case 18408:
                                                if (value != 1L) {
                                                    throw ParserException.createMalformed("AESSettingsCipherMode " + value + " not supported", null);
                                                }
                                                break;
                                            case 21420:
                                                // The seek entry position is relative to the segment
                                                // content start. A segment at 40 with value 1000
                                                // gives 1040.
                                                reader.seekEntryPosition = value + reader.segmentContentPosition;
                                                return;
                                            case 21432: {
                                                // Stereo modes are remapped: 0 stays 0, 1 becomes 2,
                                                // 3 becomes 1 and 15 becomes 3. Other values leave
                                                // the track's -1 default.
                                                int stereoMode = (int) value;
                                                reader.assertInTrackEntry(id);
                                                if (stereoMode != 0) {
                                                    if (stereoMode != 1) {
                                                        if (stereoMode != 3) {
                                                            if (stereoMode != 15) {
                                                                break;
                                                            }
                                                            reader.currentTrack.stereoMode = 3;
                                                            return;
                                                        }
                                                        reader.currentTrack.stereoMode = 1;
                                                        return;
                                                    }
                                                    reader.currentTrack.stereoMode = 2;
                                                    return;
                                                }
                                                reader.currentTrack.stereoMode = 0;
                                                return;
                                            }
                                            case 21680:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.displayWidth = (int) value;
                                                return;
                                            case 21682:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.displayUnit = (int) value;
                                                return;
                                            case 21690:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.displayHeight = (int) value;
                                                return;
                                            case 21930:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.flagForced = value == 1L;
                                                return;
                                            case 21938:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.bitsPerChannel = (int) value;
                                                return;
                                            case 21998:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.maxBlockAdditionId = (int) value;
                                                return;
                                            case 22186:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.codecDelayNs = value;
                                                return;
                                            case 22203:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.seekPreRollNs = value;
                                                return;
                                            case 25188:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.audioBitDepth = (int) value;
                                                return;
                                            case 30114:
                                                reader.blockDiscardPadding = value;
                                                return;
                                            case 30321: {
                                                reader.assertInTrackEntry(id);
                                                int projectionType = (int) value;
                                                // Projection types 0-3 are stored as they are. Any
                                                // other value keeps the -1 default.
                                                if (projectionType != 0) {
                                                    if (projectionType != 1) {
                                                        if (projectionType != 2) {
                                                            if (projectionType != 3) {
                                                                break;
                                                            }
                                                            reader.currentTrack.projectionType = 3;
                                                            return;
                                                        }
                                                        reader.currentTrack.projectionType = 2;
                                                        return;
                                                    }
                                                    reader.currentTrack.projectionType = 1;
                                                    return;
                                                }
                                                reader.currentTrack.projectionType = 0;
                                                return;
                                            }
                                            case 2352003:
                                                reader.assertInTrackEntry(id);
                                                reader.currentTrack.defaultSampleDurationNs = (int) value;
                                                return;
                                            case 2807729:
                                                // Stored as given, with no range check, so a zero or
                                                // negative scale is kept.
                                                reader.timecodeScale = value;
                                                return;
                                            default:
                                                switch (id) {
                                                    case 21945: {
                                                        reader.assertInTrackEntry(id);
                                                        int range = (int) value;
                                                        // Color range is swapped: 1 becomes 2 and 2 becomes
                                                        // 1. Other values keep the default.
                                                        if (range != 1) {
                                                            if (range != 2) {
                                                                break;
                                                            }
                                                            reader.currentTrack.colorRange = 1;
                                                            return;
                                                        }
                                                        reader.currentTrack.colorRange = 2;
                                                        return;
                                                    }
                                                    case 21946: {
                                                        reader.assertInTrackEntry(id);
                                                        int colorTransfer = ColorMapping.toColorTransfer((int) value);
                                                        // A value ColorMapping cannot map returns -1 and
                                                        // leaves the track's current transfer unchanged.
                                                        if (colorTransfer != -1) {
                                                            reader.currentTrack.colorTransfer = colorTransfer;
                                                            return;
                                                        }
                                                        break;
                                                    }
                                                    case 21947: {
                                                        reader.assertInTrackEntry(id);
                                                        int colorSpace = ColorMapping.toColorSpace((int) value);
                                                        // Same rule for color space: an unmapped value keeps
                                                        // the default.
                                                        if (colorSpace != -1) {
                                                            reader.currentTrack.colorSpace = colorSpace;
                                                            return;
                                                        }
                                                        break;
                                                    }
                                                    case 21948:
                                                        reader.assertInTrackEntry(id);
                                                        reader.currentTrack.maxContentLuminance = (int) value;
                                                        return;
                                                    case 21949:
                                                        reader.assertInTrackEntry(id);
                                                        reader.currentTrack.maxFrameAverageLuminance = (int) value;
                                                        return;
                                                    default:
                                                        break;
                                                }
                                                break;
                                        }
                                    } else if (value != 1L) {
                                        throw ParserException.createMalformed("ContentEncodingScope " + value + " not supported", null);
                                    }
                                } else if (value != 0L) {
                                    throw ParserException.createMalformed("ContentEncodingOrder " + value + " not supported", null);
                                }
                            } else if (!reader.seekMapSent) {
                                reader.assertInCues(id);
                                // Only the first value per cue point is kept. Later ones are
                                // ignored until onMasterElement resets the field to -1.
                                if (reader.cueClusterPosition == -1L) {
                                    reader.cueClusterPosition = value;
                                    return;
                                }
                            }
                        } else if (!reader.seekMapSent) {
                            reader.assertInCues(id);
                            // The relative position also keeps only its first value per cue point.
                            if (reader.cueRelativePosition == -1L) {
                                reader.cueRelativePosition = value;
                            }
                        }
                        return;
                    }
                    // Chapter end time, stored raw and unscaled.
                    reader.requireChapter(id).endTime = value;
                    return;
                }
                // Chapter start time, stored raw and unscaled.
                reader.requireChapter(id).startTime = value;
                return;
            }
            reader.requireChapter(id).trackNumber = value;
            return;
        }
        // Default flag for the track: only a value of 1 sets it. This overrides the true that new
        // tracks start with.
        reader.assertInTrackEntry(id);
        reader.currentTrack.flagDefault = value == 1L;
    }

    /**
     * Loads the whole favorites list on every call and compares urls with exact, case-sensitive
     * equals. A null url matches nothing and returns false.
     */
    public final synchronized boolean isFavorite(String url) {
        ArrayList favorites = getFavorites();
        int size = favorites.size();
        int i = 0;
        while (i < size) {
            Object entry = favorites.get(i);
            i++;
            if (((Bookmark) entry).url.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the tab for a new navigation. It copies the activity's pageCheckPending back into
     * the tab, the reverse of applyState. It then pauses media, bumps the navigation count and
     * clears the per-load flags.
     */
    public final void resetPage(BrowserTab state) {
        MainActivity mainActivity = (MainActivity) this.holder;
        mainActivity.exitFullscreenVideo();
        state.pageCheckPending = mainActivity.pageCheckPending;
        try {
            // The script pauses every video and audio element in the page and recurses into
            // same-origin frames. Its try blocks ignore frames it cannot read. Errors from the
            // call itself are swallowed, so navigation continues.
            mainActivity.webView.evaluateJavascript("(()=>{const pause=d=>{try{if(!d)return;d.querySelectorAll('video,audio').forEach(m=>{try{m.pause();}catch(e){}});d.querySelectorAll('iframe,frame').forEach(f=>{try{pause(f.contentDocument);}catch(e){}});}catch(e){}};pause(document);})()", null);
        } catch (RuntimeException unused) {
        }
        mainActivity.navigationCount++;
        mainActivity.scrollRestored = false;
        mainActivity.navigatingHistory = false;
        mainActivity.forceReload = false;
        mainActivity.reloadingFromNetwork = false;
        mainActivity.distributionLoadPending = false;
        // Removing the pending cache timeout keeps it from firing against the new page.
        mainActivity.mainHandler.removeCallbacks(mainActivity.cacheTimeoutRunnable);
        // LOAD_DEFAULT undoes any forced cache mode.
        state.webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Merges every table added through addCue, in insertion order, into one table. Two tables with
     * 3 and 2 entries give 5. An empty map gives a table with empty arrays.
     */
    public final SeekTable buildIndex() {
        ArrayList allSizes = new ArrayList();
        ArrayList allOffsets = new ArrayList();
        ArrayList allDurations = new ArrayList();
        ArrayList allTimes = new ArrayList();
        for (SeekTable seekTable : (Collection<SeekTable>) ((LinkedHashMap) this.holder).values()) {
            allSizes.add(seekTable.sizes);
            allOffsets.add(seekTable.offsets);
            allDurations.add(seekTable.durations);
            allTimes.add(seekTable.times);
        }
        int[][] sizeArrays = (int[][]) allSizes.toArray(new int[allSizes.size()][]);
        long total = 0;
        for (int[] array : sizeArrays) {
            total += array.length;
        }
        int count = (int) total;
        // The total is summed as a long, so it is checked before the int-sized array is made. A
        // total over Integer.MAX_VALUE fails here.
        Assertions.checkArgument(total == count, "the total number of elements (%s) in the arrays must fit in an int", total);
        int[] sizes = new int[count];
        int offset = 0;
        for (int[] array : sizeArrays) {
            System.arraycopy(array, 0, sizes, offset, array.length);
            offset += array.length;
        }
        // Offsets, durations and times are joined by Assertions.concat in the same table order as
        // the sizes, so index i refers to one entry across all four arrays.
        return new SeekTable(sizes, Assertions.concat((long[][]) allOffsets.toArray(new long[allOffsets.size()][])), Assertions.concat((long[][]) allDurations.toArray(new long[allDurations.size()][])), Assertions.concat((long[][]) allTimes.toArray(new long[allTimes.size()][])));
    }

    /**
     * Sets kind only. The boolean is not read and holder stays null.
     */
    public VersatileHandler(int kind, boolean z) {
        this.kind = kind;
    }

    /**
     * Generic constructor. The caller must pass a holder of the type the methods used with this
     * kind expect.
     */
    public VersatileHandler(int kind, Object holder) {
        this.kind = kind;
        this.holder = holder;
    }

    public VersatileHandler(ContextWrapper wrapper) {
        this.kind = 2;
        // Kind 2 wraps the "browser_data" preferences opened with mode 0. Bookmarks, favorites and
        // history all live under their own keys in this file.
        this.holder = wrapper.getSharedPreferences("browser_data", 0);
    }

    public VersatileHandler(int kind) {
        this.kind = kind;
        // Kinds 19, 23 and 25 get a fresh ObjectPool of 16, a CopyOnWriteArrayList, or the
        // LinkedHashMap used by addCue and buildIndex. Every other kind gets a plain Object.
        switch (kind) {
            case 19:
                this.holder = new ObjectPool(16);
                return;
            case 23:
                this.holder = new CopyOnWriteArrayList<>();
                return;
            case 25:
                this.holder = new LinkedHashMap<>();
                return;
            default:
                this.holder = new Object();
                return;
        }
    }

    public VersatileHandler(UUID uuid, int i, byte[] bArr, UUID[] uuidArr) {
        // Kind 22 keeps only the uuid as holder. The other arguments are not stored.
        this.kind = 22;
        this.holder = uuid;
    }
}
