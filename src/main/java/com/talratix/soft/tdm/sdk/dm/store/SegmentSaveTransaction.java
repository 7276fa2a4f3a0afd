/*
 * Write transaction that inserts the segment or, when a row with its id exists, overwrites every
 * field of that row with the given values.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.ImportFlag;
import io.realm.Realm;

class SegmentSaveTransaction implements Realm.Transaction {

    final DownloadSegment segment;

    SegmentSaveTransaction(SegmentManager segmentManager, DownloadSegment segment) {
        this.segment = segment;
    }

    @Override
    public void execute(Realm realm) {
        realm.copyToRealmOrUpdate(segment, new ImportFlag[0]);
    }
}
