package app.download;

import android.net.Uri;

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

    public StreamResolver(c.t0 period) {
        this.timeline = period;
        this.queue = j1.v0_2.h;
        this.resolved = j1.a1_2.j;
    }

    public static q.b0_2 findCurrentPeriod(j.c0_2 player, j1.g0_2 mediaPeriodQueue, q.b0_2 periodId, c.t0 period) {
        c.v0_2 timeline = player.j();
        int currentWindowIndex = player.g();
        Object currentPeriodUid = timeline.p() ? null : timeline.l(currentWindowIndex);
        // -1 when player.q() is true or the timeline is empty.
        int nextAdGroupIndex =
                !player.q() && !timeline.p()
                        ? timeline.f(currentWindowIndex, period, false).b(f.p0_2.C(player.h()) - period.e)
                        : -1;
        for (int i = 0; i < mediaPeriodQueue.size(); i++) {
            q.b0_2 id = (q.b0_2) mediaPeriodQueue.get(i);
            if (isSamePeriod(
                    id,
                    currentPeriodUid,
                    player.q(),
                    player.d(),
                    player.e(),
                    nextAdGroupIndex)) {
                return id;
            }
        }
        // periodId is tried only when mediaPeriodQueue has no entries.
        if (mediaPeriodQueue.isEmpty() && periodId != null && isSamePeriod(
                periodId,
                currentPeriodUid,
                player.q(),
                player.d(),
                player.e(),
                nextAdGroupIndex)) {
            return periodId;
        }
        return null;
    }

    /**
     * The uid must match. When isPlayingAd is true, b and c must equal adGroupIndex and
     * adIndexInAdGroup; otherwise b must be -1 and e must equal nextAdGroupIndex.
     */
    public static boolean isSamePeriod(q.b0_2 periodId, Object periodUid, boolean isPlayingAd, int adGroupIndex, int adIndexInAdGroup, int nextAdGroupIndex) {
        return periodId.a.equals(periodUid)
                && (isPlayingAd && periodId.b == adGroupIndex && periodId.c == adIndexInAdGroup || !isPlayingAd && periodId.b == -1 && periodId.e == nextAdGroupIndex);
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


    public void addMappedPeriod(e1.f0_2 periodTimelines, q.b0_2 periodId, c.v0_2 preferredTimeline) {
        if (periodId == null) {
            return;
        }
        // Uses preferredTimeline when it contains the period's uid. Otherwise it falls back to the
        // mapping in resolved, and adds nothing when neither has it.
        if (preferredTimeline.b(periodId.a) != -1) {
            periodTimelines.d(periodId, preferredTimeline);
            return;
        }
        c.v0_2 mapped = (c.v0_2) ((j1.a1_2) resolved).get(periodId);
        if (mapped != null) {
            periodTimelines.d(periodId, mapped);
        }
    }

    public void rebuildPeriods(c.v0_2 preferredTimeline) {
        e1.f0_2 builder = new e1.f0_2(4);
        if (!((j1.g0_2) queue).isEmpty()) {
            for (int i = 0; i < ((j1.g0_2) queue).size(); i++) {
                addMappedPeriod(builder, (q.b0_2) ((j1.g0_2) queue).get(i), preferredTimeline);
            }
            // primary is added after the queue entries unless already present. The else branch
            // uses Objects.equals so each of fallback, secondary and primary is added once.
            if (!((j1.g0_2) queue).contains(primary)) {
                addMappedPeriod(builder, (q.b0_2) primary, preferredTimeline);
            }
        } else {
            addMappedPeriod(builder, (q.b0_2) fallback, preferredTimeline);
            if (!Objects.equals(secondary, fallback)) {
                addMappedPeriod(builder, (q.b0_2) secondary, preferredTimeline);
            }
            if (!Objects.equals(primary, fallback) && !Objects.equals(primary, secondary)) {
                addMappedPeriod(builder, (q.b0_2) primary, preferredTimeline);
            }
        }
        // resolved is replaced with the newly built map.
        resolved = builder.a(true);
    }
}
