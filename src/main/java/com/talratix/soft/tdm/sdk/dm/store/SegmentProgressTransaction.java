/*
 * Write transaction that records a segment's loaded byte count and update time, but only while
 * that segment is in the DOWNLOADING state.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import com.talratix.soft.tdm.sdk.dm.core.DownloadState;

import io.realm.ImportFlag;
import io.realm.Realm;

class SegmentProgressTransaction implements Realm.Transaction {

    final long segmentId;

    final long loadedSize;

    SegmentProgressTransaction(SegmentManager segmentManager, long segmentId, long loadedSize) {
        this.segmentId = segmentId;
        this.loadedSize = loadedSize;
    }

    @Override
    public void execute(Realm realm) {
        DownloadSegment segment = realm.where(DownloadSegment.class)
                .equalTo("id", Long.valueOf(segmentId))
                .equalTo("downloadStateInt", Integer.valueOf(DownloadState.DOWNLOADING.getState()))
                .findFirst();
        // There is no match when the id is unknown or the segment has left DOWNLOADING, so
        // progress reported after a pause or stop is dropped.
        if (segment != null) {
            segment.setLoadedSize(loadedSize);
            segment.setLastUpdatedTime(System.currentTimeMillis());
            realm.copyToRealmOrUpdate(segment, new ImportFlag[0]);
        }
    }
}
