package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.ImportFlag;
import io.realm.r;

/**
 * Stores the segment exactly as given. updateSegment stamps its time first.
 */
class SegmentSaveTransaction implements r.a_2 {

    final DownloadSegment segment;

    SegmentSaveTransaction(SegmentManager segmentManager, DownloadSegment segment) {
        this.segment = segment;
    }

    @Override
    public void a(r realm) {
        realm.a(segment, new ImportFlag[0]);
    }
}
