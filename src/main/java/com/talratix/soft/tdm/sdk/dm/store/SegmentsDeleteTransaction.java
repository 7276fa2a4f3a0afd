package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.B;
import io.realm.r;

/**
 * Acts on results queried before the write. deleteSegments passes every segment of one task.
 */
class SegmentsDeleteTransaction implements r.a_2 {

    final B results;

    SegmentsDeleteTransaction(SegmentManager segmentManager, B results) {
        this.results = results;
    }

    @Override
    public void a(r realm) {
        results.a();
    }
}
