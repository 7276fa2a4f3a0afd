/*
 * Write transaction that removes one task row; the task must be a managed object of the executing
 * Realm.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.Realm;

class TaskDeleteTransaction implements Realm.Transaction {

    final DownloadTask task;

    TaskDeleteTransaction(DownloadTaskDao taskDao, DownloadTask task) {
        this.task = task;
    }

    @Override
    public void execute(Realm realm) {
        this.task.deleteFromRealm();
    }
}
