/*
 * Callbacks a segment task uses to report back to its owner; DownloadManager implements them, and
 * TaskExecutor passes one into each SegmentTask it creates.
 */
package com.talratix.soft.tdm.sdk.dm.core;

import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;
import com.talratix.soft.tdm.sdk.dm.store.DownloadSegment;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

import io.realm.Realm;

/**
 * Used for passing the task monitor.
 */
public interface DownloadHost {
    void setTaskState(DownloadTask task, DownloadState state, TaskError errorInfo);

    void retryTask(DownloadTask task);

    void applyStatus(Realm realm, DownloadTask task, DownloadSegment segment, DownloadState downloadState);

    void broadcastProgress(DownloadTask task);
}
