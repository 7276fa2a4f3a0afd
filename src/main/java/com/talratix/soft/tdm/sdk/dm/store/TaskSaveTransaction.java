/*
 * Write transaction that inserts the task or, when a row with the same primary key exists,
 * replaces that row with the task's values.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.ImportFlag;
import io.realm.Realm;

class TaskSaveTransaction implements Realm.Transaction {

    final DownloadTask task;

    TaskSaveTransaction(DownloadTaskDao taskDao, DownloadTask task) {
        this.task = task;
    }

    @Override
    public void execute(Realm realm) {
        realm.copyToRealmOrUpdate(this.task, new ImportFlag[0]);
    }
}
