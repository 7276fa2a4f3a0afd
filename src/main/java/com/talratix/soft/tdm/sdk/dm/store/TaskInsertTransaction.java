/*
 * Realm runs execute inside a write transaction, where copyToRealmOrUpdate stores the detached
 * task and replaces any row with the same primary key.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.Realm;

/**
 * Stores a new task; DownloadTaskDao.insertTask has already given it its id and times.
 */
class TaskInsertTransaction implements Realm.Transaction {

    final DownloadTask task;

    TaskInsertTransaction(DownloadTaskDao taskDao, DownloadTask task) {
        this.task = task;
    }

    @Override
    public void execute(Realm realm) {
        realm.copyToRealmOrUpdate(this.task);
    }
}
