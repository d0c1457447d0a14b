package com.lannetra.videoload;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The state of one queued or running download, shared by the service's commands and its workers.
 */
public final class TaskState {
    public final AtomicBoolean stopRequested = new AtomicBoolean(false);
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final AtomicBoolean started = new AtomicBoolean(false);
    public volatile Future<?> future;
    // Read only when the task was cancelled: whether the downloaded file goes too.
    public volatile boolean deleteFiles;
    // Set by a start command that arrives while a stop is pending; the task is queued again once
    // it has been removed.
    public volatile boolean restartQueued;
}
