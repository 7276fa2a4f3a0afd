/*
 * Write transaction that deletes all task rows in a query result; the result must belong to the
 * Realm running it.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.RealmResults;
import io.realm.Realm;

class TaskResultsDeleteTransaction implements Realm.Transaction {

    final RealmResults results;

    TaskResultsDeleteTransaction(DownloadTaskDao taskDao, RealmResults results) {
        this.results = results;
    }

    @Override
    public void execute(Realm realm) {
        this.results.deleteAllFromRealm();
    }
}
