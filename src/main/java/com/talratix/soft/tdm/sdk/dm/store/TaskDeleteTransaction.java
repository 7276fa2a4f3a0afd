package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.r;

/**
 * Acts only on the given task. Its DownloadSegment rows are handled by SegmentManager.
 */
class TaskDeleteTransaction implements r.a_2 {

    final DownloadTask task;

    TaskDeleteTransaction(DownloadTaskDao taskDao, DownloadTask task) {
        this.task = task;
    }

    @Override
    public void a(r realm) {
        realm.b(this.task);
    }
}
