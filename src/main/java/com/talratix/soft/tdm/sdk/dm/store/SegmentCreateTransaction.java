/*
 * Write transaction that inserts a new segment under the next free primary key.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.ImportFlag;
import io.realm.Realm;

class SegmentCreateTransaction implements Realm.Transaction {

    final DownloadSegment segment;

    SegmentCreateTransaction(SegmentManager segmentManager, DownloadSegment segment) {
        this.segment = segment;
    }

    @Override
    public void execute(Realm realm) {
        // The maximum is read inside the write transaction, which Realm serializes, so two creates
        // cannot take the same id; an empty table gives id 1.
        Number id = realm.where(DownloadSegment.class).max("id");
        long newKey = (id != null) ? id.longValue() + 1 : 1;
        segment.setId(newKey);
        realm.copyToRealmOrUpdate(segment, new ImportFlag[0]);
    }
}
