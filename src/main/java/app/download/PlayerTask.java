/*
 * Runnable whose job depends on kind: kinds 0 and 1 are self-rescheduling progress ticks for the
 * dual and single video players, and any other kind tears down a ManagedSession.
 */
package app.download;

import com.lannetra.videoload.DualVideoPlayerActivity;
import com.lannetra.videoload.VideoPlayerActivity;

import device.DeviceIdHolder;
import resource.Releasable;
import session.ManagedSession;
import session.SessionEntry;

public final class PlayerTask implements Runnable {
	public final int kind;
	public final Object target;

	public PlayerTask(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				DualVideoPlayerActivity activity = (DualVideoPlayerActivity) target;
				if (activity.firstSlot != null) activity.firstSlot.refreshProgress();
				if (activity.secondSlot != null) activity.secondSlot.refreshProgress();
				// Reposting itself repeats both slots' refresh every 400 ms.
				activity.mainHandler.postDelayed(this, 400);
				return;
			}
			case 1: {
				VideoPlayerActivity activity = (VideoPlayerActivity) target;
				if (activity.markToolsPanel != null) activity.markToolsPanel.onPlaybackTick();
				activity.updateProgress();
				activity.updateMarkToolsButton();
				// Same loop for the single player, at 80 ms.
				activity.handler.postDelayed(this, 80);
				return;
			}
		}
		ManagedSession state = (ManagedSession) target;
		for (SessionEntry item : state.entries) {
			item.stop(true);
			// The handler is told the entry's final state, then detached along with pending so it
			// gets no later update.
			VersatileHandler listener = item.handler;
			if (listener != null) {
				listener.onUpdate(item.state);
				item.handler = null;
				item.pending = null;
			}
		}
		// The holder's resource is released once and nulled; the cached value is cleared even when
		// no resource was held.
		DeviceIdHolder holder = state.idHolder;
		Releasable resource = (Releasable) holder.resource;
		if (resource != null) {
			resource.release();
			holder.resource = null;
		}
		holder.cachedValue = null;
	}
}
