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
 * agent, executor, seen URLs, result, latch) for queueUrl and BackgroundTask2. The one-argument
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

    public static q.PeriodId findCurrentPeriod(j.PlayerEngineImpl l, ImmutableList h0, q.PeriodId periodId, c.TimelinePeriod period) {
        c.WindowTimeline timeline = l.getCurrentTimeline();
        int currentWindowIndex = l.getCurrentPeriodIndex();
        Object currentPeriodUid = timeline.isEmpty() ? null : timeline.getUidOfPeriod(currentWindowIndex);
        // -1 when l.isPlayingAd() is true or the timeline is empty.
        int nextAdGroupIndex =
                !l.isPlayingAd() && !timeline.isEmpty()
                        ? timeline.getPeriod(currentWindowIndex, period, false).getAdGroupIndexForPositionUs(f.MediaUtil.msToUs(l.getCurrentPosition()) - period.positionInWindowUs)
                        : -1;
        for (int i = 0; i < h0.size(); i++) {
            q.PeriodId id = (q.PeriodId) h0.get(i);
            if (isSamePeriod(
                    id,
                    currentPeriodUid,
                    l.isPlayingAd(),
                    l.getCurrentAdGroupIndex(),
                    l.getCurrentAdIndexInAdGroup(),
                    nextAdGroupIndex)) {
                return id;
            }
        }
        // periodId is tried only when h0 has no entries.
        if (h0.isEmpty() && periodId != null && isSamePeriod(
                periodId,
                currentPeriodUid,
                l.isPlayingAd(),
                l.getCurrentAdGroupIndex(),
                l.getCurrentAdIndexInAdGroup(),
                nextAdGroupIndex)) {
            return periodId;
        }
        return null;
    }

    /**
     * The uid must match. When b1 is true, adGroupIndex and adIndexInAdGroup must equal i and i1;
     * otherwise adGroupIndex must be -1 and nextAdGroupIndex must equal i2.
     */
    public static boolean isSamePeriod(q.PeriodId b0, Object o, boolean b1, int i, int i1, int i2) {
        return b0.periodUid.equals(o)
                && (b1 && b0.adGroupIndex == i && b0.adIndexInAdGroup == i1 || !b1 && b0.adGroupIndex == -1 && b0.nextAdGroupIndex == i2);
    }

    public void queueUrl(String url, boolean checkExtension) {
        AtomicReference<StreamCandidate> s = (AtomicReference<StreamCandidate>) (this.fallback);
        Set<String> h = (Set<String>) primary;
        ExecutorService executor = (ExecutorService) resolved;
        // Stops once a candidate exists. Adding to the seen set means each URL is probed at most
        // once, even if later rejected.
        if (s.get() != null || url == null || !h.add(url)) {
            return;
        }
        String scheme = Uri.parse(url).getScheme();
        // Only http and https are probed; a URL with no scheme is skipped too.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return;
        }
        final String u = url;
        // Without checkExtension, URLs detected as type 4 are skipped. With it, the flag makes
        // BackgroundTask2 bypass its content-type filter.
        if (!checkExtension && MediaUtils.detectMediaType(u) == 4) {
            return;
        }
        try {
            // execute throws RejectedExecutionException once the executor stops taking tasks, for
            // example after shutdown.
            executor.execute(new BackgroundTask2(this, u, checkExtension, 2));
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // Executor no longer accepts tasks; the URL is skipped.
        }
    }


    public void addMappedPeriod(ImmutableMap.Builder b, q.PeriodId b0, c.WindowTimeline t) {
        if (b0 == null) {
            return;
        }
        // Uses t when it contains the period's uid. Otherwise it falls back to the mapping in
        // resolved, and adds nothing when neither has it.
        if (t.getIndexOfPeriod(b0.periodUid) != -1) {
            b.put(b0, t);
            return;
        }
        c.WindowTimeline mapped = (c.WindowTimeline) ((ImmutableMap) resolved).get(b0);
        if (mapped != null) {
            b.put(b0, mapped);
        }
    }

    public void rebuildPeriods(c.WindowTimeline t) {
        ImmutableMap.Builder builder = ImmutableMap.builderWithExpectedSize(4);
        if (!((ImmutableList) queue).isEmpty()) {
            for (int i = 0; i < ((ImmutableList) queue).size(); i++) {
                addMappedPeriod(builder, (q.PeriodId) ((ImmutableList) queue).get(i), t);
            }
            // primary is added after the queue entries unless already present. The else branch
            // uses Objects.equals so each of fallback, secondary and primary is added once.
            if (!((ImmutableList) queue).contains((q.PeriodId) primary)) {
                addMappedPeriod(builder, (q.PeriodId) primary, t);
            }
        } else {
            addMappedPeriod(builder, (q.PeriodId) fallback, t);
            if (!Objects.equals((q.PeriodId) secondary, (q.PeriodId) fallback)) {
                addMappedPeriod(builder, (q.PeriodId) secondary, t);
            }
            if (!Objects.equals((q.PeriodId) primary, (q.PeriodId) fallback) && !Objects.equals((q.PeriodId) primary, (q.PeriodId) secondary)) {
                addMappedPeriod(builder, (q.PeriodId) primary, t);
            }
        }
        // resolved is replaced with the newly built map.
        resolved = builder.buildOrThrow();
    }
}
