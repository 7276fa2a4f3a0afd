package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.ImportFlag;
import io.realm.r;

/**
 * Stores the task as given. No time is stamped here.
 */
class TaskSaveTransaction implements r.a_2 {

    final DownloadTask task;

    TaskSaveTransaction(DownloadTaskDao taskDao, DownloadTask task) {
        this.task = task;
    }

    @Override
    public void a(r realm) {
        realm.a(this.task, new ImportFlag[0]);
    }
}
