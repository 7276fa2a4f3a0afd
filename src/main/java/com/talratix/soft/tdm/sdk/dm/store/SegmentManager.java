/*
 * Singleton that splits a task's byte size into contiguous segments and stores, reads, updates and
 * deletes DownloadSegment rows by task id. Methods that open their own default Realm close it
 * before returning. They hand out copies detached with copyFromRealm, so the results stay usable
 * after close. The two update methods instead run a transaction on a Realm that the caller opened
 * and still owns.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import com.talratix.soft.tdm.sdk.dm.core.DownloadConfig;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;

import io.realm.RealmResults;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class SegmentManager {

    private static final String TAG = "com.talratix.soft.tdm.sdk.dm.a.g";
    private static SegmentManager instance = null;

    public static SegmentManager getInstance() {
        if (instance == null) {
            synchronized (SegmentManager.class) {
                if (instance == null) {
                    instance = new SegmentManager();
                }
            }
        }
        return instance;
    }

    /**
     * Rounds up to a multiple of 4096: 5000 becomes 8192, and 8192 stays 8192.
     */
    private static long roundUpToPage(long size) {
        return (size % 4096L != 0) ? (4096L * divideCeil(size, 4096L)) : size;
    }
    /**
     * Integer division rounded up: 10 / 4 gives 3, and 8 / 4 gives 2.
     */
    private static long divideCeil(long dividend, long divisor) {
        long result = dividend / divisor;
        if (dividend % divisor != 0) {
            result++;
        }
        return result;
    }

    public void createSegments(DownloadTask task) {
        long id = task.getId();
        long size = task.getSize();
        long segmentSize = DownloadConfig.getSegmentBufferSize();
        // If size is positive but not above the segment buffer size, segmentSize keeps that buffer
        // size and the loop makes a single segment; a size of 0 or less makes none.
        long segmentCount;

        // Files above 2 MiB are split into page-aligned segments
        if (size > 0) {
            if (size > DownloadConfig.getSegmentBufferSize()) {
                // First estimate: one segment per page-rounded file buffer.
                segmentCount = divideCeil(size, roundUpToPage(DownloadConfig.getFileBufferSize()));

                // When this gives fewer segments than the pool allows, try sizing segments so that
                // the pool count covers the file. If that size reaches the segment buffer size it
                // is kept. Otherwise the count becomes size divided by the segment buffer size,
                // rounded down, which is at least 1 here because size exceeds it.
                if (segmentCount < DownloadConfig.getSegmentPoolSize()) {
                    segmentSize = roundUpToPage(divideCeil(size, DownloadConfig.getSegmentPoolSize()));
                    if (segmentSize >= DownloadConfig.getSegmentBufferSize()) {
                        segmentCount = 0;
                    } else {
                        segmentCount = (int) (size / DownloadConfig.getSegmentBufferSize());
                        segmentSize = 0;
                    }
                } else {
                    // There are already enough segments, so the size is recomputed from the count
                    // below.
                    segmentSize = 0;
                }
                if (segmentSize == 0) {
                    // Spreads size evenly over segmentCount and rounds up to a page, so the last
                    // segment may be shorter.
                    segmentSize = roundUpToPage(divideCeil(size, segmentCount));
                }
            }
        }

        long segFrom = 0;
        long segTo;
        DownloadSegment segment;

        while (segFrom < size) {
            segment = new DownloadSegment(id);
            segment.setLastUpdatedTime(System.currentTimeMillis());
            segment.setBegin(segFrom);
            segTo = segFrom + segmentSize - 1;
            // Clamps the last range: with segmentSize 4096 and size 10000, the ranges are 0-4095,
            // 4096-8191 and 8192-9999.
            if (segTo >= size) {
                segTo = size - 1;
            }
            segment.setEnd(segTo);

            // Each segment is stored in its own transaction, so a failure part way leaves the
            // earlier segments stored.
            Realm realm = Realm.getDefaultInstance();
            try {
                SegmentCreateTransaction transaction = new SegmentCreateTransaction(this, segment);
                realm.executeTransaction(transaction);
            } finally {
                realm.close();
            }
            // The next range starts right after this one, so ranges neither overlap nor leave
            // gaps.
            segFrom = segTo + 1;
        }
    }

    /**
     * Returns detached copies of the task's segments in any state but COMPLETED, or an empty list
     * when there are none.
     */
    public List<DownloadSegment> getUnfinishedSegments(long taskId) {
        Realm realm = Realm.getDefaultInstance();
        List<DownloadSegment> segments = new ArrayList<>();
        try {
            RealmResults<DownloadSegment> results = realm.where(DownloadSegment.class)
                    .equalTo("taskId", Long.valueOf(taskId))
                    .notEqualTo("downloadStateInt", Integer.valueOf(DownloadState.COMPLETED.getState()))
                    .findAll();
            for (DownloadSegment item : results) {
                segments.add(realm.copyFromRealm(item));
            }
        } finally {
            realm.close();
        }
        return segments;
    }

    public void createSingleSegment(DownloadTask task) {
        DownloadSegment segment = new DownloadSegment(task.getId());
        segment.setLastUpdatedTime(System.currentTimeMillis());
        segment.setBegin(0);
        // With size 0 this stores a range from 0 to -1, whereas createSegments stores no segment
        // for that size.
        segment.setEnd(task.getSize() - 1L);
        Realm realm = Realm.getDefaultInstance();
        try {
            SegmentCreateTransaction transaction = new SegmentCreateTransaction(this, segment);
            realm.executeTransaction(transaction);
        } finally {
            realm.close();
        }
    }

    /**
     * The caller's Realm is not closed here; lastUpdatedTime is refreshed before the row is
     * overwritten.
     */
    public void updateSegment(Realm realm, DownloadSegment segment) {
        segment.setLastUpdatedTime(System.currentTimeMillis());
        SegmentSaveTransaction transaction = new SegmentSaveTransaction(this, segment);
        realm.executeTransaction(transaction);
    }

    /**
     * Writes only when the segment is currently DOWNLOADING; see SegmentProgressTransaction.
     */
    public void updateSegmentProgress(Realm realm, long segmentId, long loadedSize) {
        SegmentProgressTransaction transaction = new SegmentProgressTransaction(this, segmentId, loadedSize);
        realm.executeTransaction(transaction);
    }

    public void deleteSegments(long taskId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // The query result belongs to this Realm, so it is deleted in a transaction on the
            // same instance before close.
            RealmResults results = realm.where(DownloadSegment.class)
                    .equalTo("taskId", Long.valueOf(taskId))
                    .findAll();
            SegmentsDeleteTransaction transaction = new SegmentsDeleteTransaction(this, results);
            realm.executeTransaction(transaction);
        } finally {
            realm.close();
        }
    }

    public List<DownloadSegment> getSegments(long taskId) {
        Realm realm = Realm.getDefaultInstance();
        List<DownloadSegment> segments = new ArrayList<>();
        try {
            // Unlike getUnfinishedSegments, this also includes completed segments.
            RealmResults<DownloadSegment> rList = realm.where(DownloadSegment.class).equalTo("taskId", Long.valueOf(taskId)).findAll();
            for (DownloadSegment item : rList) {
                segments.add(realm.copyFromRealm(item));
            }
        } finally {
            realm.close();
        }
        return segments;
    }
}
