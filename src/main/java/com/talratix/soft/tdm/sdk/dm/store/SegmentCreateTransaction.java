package com.talratix.soft.tdm.sdk.dm.store;

import io.realm.ImportFlag;
import io.realm.r;

/**
 * Assigns the id inside the same write that stores the segment.
 */
class SegmentCreateTransaction implements r.a_2 {

    final DownloadSegment segment;

    SegmentCreateTransaction(SegmentManager segmentManager, DownloadSegment segment) {
        this.segment = segment;
    }

    @Override
    public void a(r realm) {
        Number id = realm.b(DownloadSegment.class).a("id");
        // The new id is one above the value read for "id", or 1 when that is null. For example, 41
        // gives 42.
        long newKey = (id != null) ? id.longValue() + 1 : 1;
        segment.setId(newKey);
        realm.a(segment, new ImportFlag[0]);
    }
}
