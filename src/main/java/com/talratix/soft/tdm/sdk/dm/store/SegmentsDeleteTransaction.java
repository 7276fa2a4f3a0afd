/*
 * Write transaction that deletes every row of a query result built beforehand; the result must
 * come from the Realm running the transaction.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.RealmResults;
import io.realm.Realm;

class SegmentsDeleteTransaction implements Realm.Transaction {

    final RealmResults results;

    SegmentsDeleteTransaction(SegmentManager segmentManager, RealmResults results) {
        this.results = results;
    }

    @Override
    public void execute(Realm realm) {
        results.deleteAllFromRealm();
    }
}
