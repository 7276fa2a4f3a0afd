package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.B;
import io.realm.r;

/**
 * Acts on results queried before the write starts, all in one transaction.
 */
class TaskResultsDeleteTransaction implements r.a_2 {

    final B results;

    TaskResultsDeleteTransaction(DownloadTaskDao taskDao, B results) {
        this.results = results;
    }

    @Override
    public void a(r realm) {
        this.results.b();
    }
}
