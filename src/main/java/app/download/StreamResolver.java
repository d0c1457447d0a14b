package app.download;

import android.net.Uri;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Two constructors reuse the same fields. The six-argument one holds probe state (item, user
 * agent, executor, seen URLs, result, latch) for queueUrl and GallerySyncOrProbeTask. The one-argument
 * one serves the period methods.
 */
public final class StreamResolver {
    public final Object timeline;
    public Object queue;
    public Object resolved;
    public Object primary;
    public Object fallback;
    public Object secondary;


    public StreamResolver(Object item, Object userAgent, Object executor, Object seenUrls, Object result, Object latch) {
        this.timeline = item;
        this.queue = userAgent;
        this.resolved = executor;
        this.primary = seenUrls;
        this.fallback = result;
        this.secondary = latch;
    }

    public StreamResolver(c.TimelinePeriod period) {
        this.timeline = period;
        this.queue = ImmutableList.of();
        this.resolved = ImmutableMap.of();
    }

    public static q.PeriodId findCurrentPeriod(j.PlayerEngineImpl player, ImmutableList mediaPeriodQueue, q.PeriodId periodId, c.TimelinePeriod period) {
        c.WindowTimeline timeline = player.getCurrentTimeline();
        int currentWindowIndex = player.getCurrentPeriodIndex();
        Object currentPeriodUid = timeline.isEmpty() ? null : timeline.getUidOfPeriod(currentWindowIndex);
        // -1 when player.isPlayingAd() is true or the timeline is empty.
        int nextAdGroupIndex =
                !player.isPlayingAd() && !timeline.isEmpty()
                        ? timeline.getPeriod(currentWindowIndex, period, false).getAdGroupIndexForPositionUs(f.MediaUtil.msToUs(player.getCurrentPosition()) - period.positionInWindowUs)
                        : -1;
        for (int i = 0; i < mediaPeriodQueue.size(); i++) {
            q.PeriodId id = (q.PeriodId) mediaPeriodQueue.get(i);
            if (isSamePeriod(
                    id,
                    currentPeriodUid,
                    player.isPlayingAd(),
                    player.getCurrentAdGroupIndex(),
                    player.getCurrentAdIndexInAdGroup(),
                    nextAdGroupIndex)) {
                return id;
            }
        }
        // periodId is tried only when mediaPeriodQueue has no entries.
        if (mediaPeriodQueue.isEmpty() && periodId != null && isSamePeriod(
                periodId,
                currentPeriodUid,
                player.isPlayingAd(),
                player.getCurrentAdGroupIndex(),
                player.getCurrentAdIndexInAdGroup(),
                nextAdGroupIndex)) {
            return periodId;
        }
        return null;
    }

    /**
     * The uid must match. When isPlayingAd is true, the id's adGroupIndex and adIndexInAdGroup must equal
     * adGroupIndex and adIndexInAdGroup; otherwise its adGroupIndex must be -1 and its
     * nextAdGroupIndex must equal nextAdGroupIndex.
     */
    public static boolean isSamePeriod(q.PeriodId periodId, Object periodUid, boolean isPlayingAd, int adGroupIndex, int adIndexInAdGroup, int nextAdGroupIndex) {
        return periodId.periodUid.equals(periodUid)
                && (isPlayingAd && periodId.adGroupIndex == adGroupIndex && periodId.adIndexInAdGroup == adIndexInAdGroup || !isPlayingAd && periodId.adGroupIndex == -1 && periodId.nextAdGroupIndex == nextAdGroupIndex);
    }

    public void queueUrl(String url, boolean checkExtension) {
        AtomicReference<StreamCandidate> result = (AtomicReference<StreamCandidate>) (this.fallback);
        Set<String> seenUrls = (Set<String>) primary;
        ExecutorService executor = (ExecutorService) resolved;
        // Stops once a candidate exists. Adding to the seen set means each URL is probed at most
        // once, even if later rejected.
        if (result.get() != null || url == null || !seenUrls.add(url)) {
            return;
        }
        String scheme = Uri.parse(url).getScheme();
        // Only http and https are probed; a URL with no scheme is skipped too.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return;
        }
        // Without checkExtension, URLs detected as type 4 are skipped. With it, the flag makes
        // GallerySyncOrProbeTask bypass its content-type filter.
        if (!checkExtension && MediaUtils.detectMediaType(url) == 4) {
            return;
        }
        try {
            // execute throws RejectedExecutionException once the executor stops taking tasks, for
            // example after shutdown.
            executor.execute(new GallerySyncOrProbeTask(this, url, checkExtension, 2));
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // Executor no longer accepts tasks; the URL is skipped.
        }
    }


    public void addMappedPeriod(ImmutableMap.Builder periodTimelines, q.PeriodId periodId, c.WindowTimeline preferredTimeline) {
        if (periodId == null) {
            return;
        }
        // Uses preferredTimeline when it contains the period's uid. Otherwise it falls back to the
        // mapping in resolved, and adds nothing when neither has it.
        if (preferredTimeline.getIndexOfPeriod(periodId.periodUid) != -1) {
            periodTimelines.put(periodId, preferredTimeline);
            return;
        }
        c.WindowTimeline mapped = (c.WindowTimeline) ((ImmutableMap) resolved).get(periodId);
        if (mapped != null) {
            periodTimelines.put(periodId, mapped);
        }
    }

    public void rebuildPeriods(c.WindowTimeline preferredTimeline) {
        ImmutableMap.Builder builder = ImmutableMap.builderWithExpectedSize(4);
        if (!((ImmutableList) queue).isEmpty()) {
            for (int i = 0; i < ((ImmutableList) queue).size(); i++) {
                addMappedPeriod(builder, (q.PeriodId) ((ImmutableList) queue).get(i), preferredTimeline);
            }
            // primary is added after the queue entries unless already present. The else branch
            // uses Objects.equals so each of fallback, secondary and primary is added once.
            if (!((ImmutableList) queue).contains(primary)) {
                addMappedPeriod(builder, (q.PeriodId) primary, preferredTimeline);
            }
        } else {
            addMappedPeriod(builder, (q.PeriodId) fallback, preferredTimeline);
            if (!Objects.equals(secondary, fallback)) {
                addMappedPeriod(builder, (q.PeriodId) secondary, preferredTimeline);
            }
            if (!Objects.equals(primary, fallback) && !Objects.equals(primary, secondary)) {
                addMappedPeriod(builder, (q.PeriodId) primary, preferredTimeline);
            }
        }
        // resolved is replaced with the newly built map.
        resolved = builder.buildOrThrow();
    }
}
