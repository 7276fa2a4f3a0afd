package com.talratix.soft.tdm.sdk.dm.store;

import com.talratix.soft.tdm.sdk.dm.core.DownloadState;

import io.realm.ImportFlag;
import io.realm.r;

class SegmentProgressTransaction implements r.a_2 {

    final long segmentId;

    final long loadedSize;

    SegmentProgressTransaction(SegmentManager segmentManager, long segmentId, long loadedSize) {
        this.segmentId = segmentId;
        this.loadedSize = loadedSize;
    }

    @Override
    public void a(r realm) {
        // Matches only this id while its state is DOWNLOADING. Progress arriving after a segment
        // left DOWNLOADING therefore changes nothing.
        DownloadSegment segment = (DownloadSegment) realm.b(DownloadSegment.class)
                .a("id", Long.valueOf(segmentId))
                .a("downloadStateInt", Integer.valueOf(DownloadState.DOWNLOADING.getState()))
                .d();
        if (segment != null) {
            segment.setLoadedSize(loadedSize);
            segment.setLastUpdatedTime(System.currentTimeMillis());
            realm.a(segment, new ImportFlag[0]);
        }
    }
}
