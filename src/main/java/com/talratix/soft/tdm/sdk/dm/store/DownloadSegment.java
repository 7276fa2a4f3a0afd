/*
 * Realm entity for one inclusive byte range [begin, end] of a download task, plus how many bytes
 * of that range are loaded. State and error are stored as an int and a string and converted
 * through DownloadState and TaskError on access. SegmentManager creates, updates and reads these
 * rows, handing out detached copies.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;

import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;

import java.io.Serializable;

public class DownloadSegment extends RealmObject implements Serializable {

    /**
     * Assigned by SegmentCreateTransaction as the current maximum plus one, not by the
     * constructors.
     */
    @PrimaryKey
    private long id;
    /**
     * Id of the owning task; segment queries filter on this field.
     */
    private long taskId;
    private long begin;
    /**
     * Inclusive last byte, so a range covers end - begin + 1 bytes; begin 0 and end 4095 give 4096
     * bytes.
     */
    private long end;
    private long loadedSize;
    /**
     * Holds DownloadState.getState(); queries compare this field with those int values.
     */
    private int downloadStateInt;
    private String errorInfoStr;
    /**
     * Milliseconds since the epoch, set by SegmentManager on each create, save and progress write.
     */
    private long lastUpdatedTime;

    /**
     * Realm needs a public no-argument constructor; this one leaves taskId, range and state at
     * their zero defaults.
     */
    public DownloadSegment() {
        setLoadedSize(0);
        setLastUpdatedTime(0);
    }

    public void setDownloadState(DownloadState downloadState) {
        setDownloadStateInt(downloadState.getState());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Segment{");
        sb.append("id=").append(getId());
        sb.append(", taskId=").append(getTaskId());
        sb.append(", begin=").append(getBegin());
        sb.append(", end=").append(getEnd());
        sb.append(", downloadState=").append(getDownloadState().name());
        sb.append(", loadedSize=").append(getLoadedSize());
        sb.append('}');
        return sb.toString();
    }

    public long getBeginOffset() {
        return getBegin();
    }

    public DownloadState getDownloadState() {
        return DownloadState.getDownloadState(getDownloadStateInt());
    }

    public TaskError getErrorInfo() {
        return TaskError.parse(getErrorInfoStr());
    }

    public void setErrorInfo(TaskError taskError) {
        // A null error leaves the stored string unchanged; use setErrorInfoStr(null) to clear it.
        if (taskError != null) {
            setErrorInfoStr(taskError.toString().trim());
        }
    }

    /**
     * New segments start IN_QUEUE with no bytes loaded; SegmentManager sets begin and end
     * afterwards.
     */
    public DownloadSegment(final long taskId) {
        setLoadedSize(0);
        setLastUpdatedTime(0);
        setTaskId(taskId);
        setDownloadState(DownloadState.IN_QUEUE);
    }

    public int getDownloadStateInt() {
        return downloadStateInt;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setErrorInfoStr(String errorInfoStr) {
        this.errorInfoStr = errorInfoStr;
    }

    public void setDownloadStateInt(int downloadStateInt) {
        this.downloadStateInt = downloadStateInt;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public String getErrorInfoStr() {
        return errorInfoStr;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getId() {
        return id;
    }

    public void setLoadedSize(long loadedSize) {
        this.loadedSize = loadedSize;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public long getEnd() {
        return end;
    }

    public long getBegin() {
        return begin;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getLoadedSize() {
        return loadedSize;
    }
}
