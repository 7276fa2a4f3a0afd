/*
 * The persisted columns hold the download's identity, target path, size, state as an int,
 * timestamps, and the error and extra parameters as strings. Typed getters turn the int into a
 * DownloadState, the error text into a TaskError and the JSON into an ExtraParamsMap. Each
 * instance also carries in-memory state for the running download: an atomic loaded-byte counter, a
 * ConditionVariable that lets a thread wait for the next state change, and a read-write lock.
 * updateState is the one path that both stores a new state and wakes waiters. copy builds a
 * detached object with the same values and a fresh lock and signal.
 */
package com.talratix.soft.tdm.sdk.dm.store;

import android.os.ConditionVariable;
import android.text.TextUtils;

import com.talratix.soft.tdm.sdk.client.GsonProvider;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.RealmObject;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Stored download record. Fields marked Ignore are not persisted and start fresh on every
 * instance: the loaded counter, the state signal and the lock.
 */
public class DownloadTask extends RealmObject {

    /**
     * Realm needs one unique id per record; copyToRealmOrUpdate in TaskInsertTransaction uses it
     * to replace an existing row that has the same id.
     */
    @PrimaryKey
    private long id;

    private String url;
    private String folderPath;
    private String name;
    private long size;
    /**
     * Holds the int from DownloadState.getState, and is turned back into a state through
     * DownloadState.getDownloadState.
     */
    private int downloadStateInt;
    private long startedTime;
    private long lastUpdatedTime;
    /**
     * The text form of a TaskError, written by setErrorInfo and parsed again by getErrorInfo on
     * every call.
     */
    private String errorInfoStr;
    private String cookie;
    private String extraParamsStr;
    /**
     * DownloadMigration adds this column and cookie by these names.
     */
    private boolean singleSegment;

    @Ignore
    private ExtraParamsMap extraParams;
    @Ignore
    private final AtomicLong loadedSize;
    @Ignore
    private final ConditionVariable completionCondition;
    @Ignore
    private final ReentrantReadWriteLock lock;

    /**
     * Realm needs a public constructor with no arguments; this one sets only the defaults and the
     * in-memory helpers.
     */
    public DownloadTask() {
        setSize(0);
        setStartedTime(0);
        setLastUpdatedTime(0);

        this.extraParams = new ExtraParamsMap();
        this.loadedSize = new AtomicLong(0);
        this.completionCondition = new ConditionVariable(true);
        this.lock = new ReentrantReadWriteLock();
    }

    /**
     * Only joins the two stored parts; nothing here checks that the file exists.
     */
    public File getFile() {
        return new File(getFolderPath(), getName());
    }

    /**
     * RESUME counts here and also in isActive.
     */
    public boolean isInactive() {
        DownloadState downloadState = getDownloadState();
        return downloadState == DownloadState.WAIT_FOR_CONNECT || downloadState == DownloadState.RESUME;
    }

    public boolean isCompleted() {
        DownloadState downloadState = getDownloadState();
        return (downloadState == DownloadState.COMPLETED);
    }

    public boolean isError() {
        DownloadState downloadState = getDownloadState();
        return (downloadState == DownloadState.ERROR);
    }

    public boolean isActive() {
        DownloadState downloadState = getDownloadState();
        return downloadState == DownloadState.INIT || downloadState == DownloadState.READY
                || downloadState == DownloadState.DOWNLOADING
                || downloadState == DownloadState.DOWNLOAD_FINISHED || downloadState == DownloadState.RESUME;
    }

    public boolean isPaused() {
        DownloadState downloadState = getDownloadState();
        return (downloadState == DownloadState.PAUSED);
    }

    public boolean isStopped() {
        DownloadState downloadState = getDownloadState();
        return (downloadState == DownloadState.STOPPED);
    }

    /**
     * Blocks with no timeout until updateState changes the state after the close. A change made
     * before the close does not wake it.
     */
    public void waitForSignal() {
        // Closing first means that only an open after this point releases the thread; for example,
        // a change from DOWNLOADING to PAUSED made afterwards returns it.
        completionCondition.close();
        completionCondition.block();
    }

    /**
     * Setting the current state again wakes no waiter.
     */
    public void updateState(DownloadState newState) {
        if (getDownloadState() != newState) {
            setDownloadStateInt(newState.getState());
            // Opened after the new state is stored, so a thread that wakes up reads the new state.
            completionCondition.open();
        }
    }

    /**
     * Adds a delta atomically: 1000 loaded plus 500 gives 1500.
     */
    public void addLoadedSize(long progress) {
        this.loadedSize.addAndGet(progress);
    }

    public void setLoadedSize(long loadedSize) {
        this.loadedSize.set(loadedSize);
    }

    @Override
    public String toString() {
        // Lists the stored columns and the parsed views; cookie and singleSegment are not
        // included.
        StringBuilder sb = new StringBuilder("DownloadTask{");
        sb.append("id=").append(getId());
        sb.append(", url='").append(getUrl()).append('\'');
        sb.append(", folderPath='").append(getFolderPath()).append('\'');
        sb.append(", name='").append(getName()).append('\'');
        sb.append(", size=").append(getSize());
        sb.append(", downloadStateInt=").append(getDownloadStateInt());
        sb.append(", startedTime=").append(getStartedTime());
        sb.append(", lastUpdatedTime=").append(getLastUpdatedTime());
        sb.append(", errorInfoStr='").append(getErrorInfoStr()).append('\'');
        sb.append(", extraParamsStr='").append(getExtraParamsStr()).append('\'');
        sb.append(", downloadState=").append(getDownloadState());
        sb.append(", errorInfo=").append(getErrorInfo());
        sb.append(", extraParams=").append(this.extraParams);
        sb.append(", loadedSize=").append(this.loadedSize);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Detached copy with its own lock and signal. A COMPLETED source passes its full size as the
     * loaded count. Only the parsed extra params map is carried over, not extraParamsStr.
     */
    public DownloadTask copy() {
        // Built with size 0 and given the size right after; the constructor also supplies the new
        // lock, signal and empty map.
        DownloadTask task = new DownloadTask(getUrl(), getFolderPath(), getName(), 0);
        task.setId(getId());
        task.setSize(getSize());
        task.loadedSize.set(getLoadedSize());
        // Goes through updateState, which stores the state unless it already equals the one the
        // fresh int 0 maps to; either way, the copy ends with the source's state.
        task.updateState(getDownloadState());
        task.setStartedTime(getStartedTime());
        task.setLastUpdatedTime(getLastUpdatedTime());
        task.setErrorInfo(getErrorInfo());
        // getExtraParams on the source parses extraParamsStr when it is set, so the copy gets the
        // parsed entries in a map of its own.
        task.getExtraParams().putAll(getExtraParams());
        task.setSingleSegment(isSingleSegment());
        task.setCookie(getCookie());
        return task;
    }

    public DownloadState getDownloadState() {
        return DownloadState.getDownloadState(getDownloadStateInt());
    }

    public TaskError getErrorInfo() {
        // Parsed again on every call from the stored text; a null text is passed to
        // TaskError.parse unchanged.
        return TaskError.parse(getErrorInfoStr());
    }

    /**
     * While extraParamsStr is set, each call parses it again and replaces the map. Entries put
     * into an earlier returned map are then lost.
     */
    public ExtraParamsMap getExtraParams() {
        if (!TextUtils.isEmpty(getExtraParamsStr())) {
            this.extraParams = GsonProvider.getGson().fromJson(getExtraParamsStr(),
                    ExtraParamsMap.class);
        }
        return this.extraParams;
    }

    /**
     * A COMPLETED task reports its full size, whatever the counter holds.
     */
    public long getLoadedSize() {
        // For example, a COMPLETED task of size 2048 reports 2048 even if the counter stopped at
        // 2000.
        if (getDownloadState() == DownloadState.COMPLETED) {
            return getSize();
        }
        return this.loadedSize.get();
    }

    /**
     * The lock belongs to this instance. Two Task objects with the same id do not share it.
     */
    public ReadWriteLock getLock() {
        return lock;
    }

    /**
     * A null error clears the stored text.
     */
    public void setErrorInfo(TaskError taskError) {
        if (taskError != null) {
            // The trimmed text form is what getErrorInfo later parses back through
            // TaskError.parse.
            setErrorInfoStr(taskError.toString().trim());
        } else {
            setErrorInfoStr(null);
        }
    }

    /**
     * Uses the same defaults as the constructor with no arguments, then the given url, folder,
     * name and size. The id stays 0 until setId gives it one.
     */
    public DownloadTask(String url, String folderPath, String name, long size) {
        setSize(0);
        setStartedTime(0L);
        setLastUpdatedTime(0L);
        this.extraParams = new ExtraParamsMap();
        this.loadedSize = new AtomicLong(0L);
        this.completionCondition = new ConditionVariable(true);
        this.lock = new ReentrantReadWriteLock();
        setUrl(url);
        setFolderPath(folderPath);
        setName(name);
        setSize(size);
    }

    public void setExtraParamsStr(String extraParamsStr) {
        this.extraParamsStr = extraParamsStr;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public void setErrorInfoStr(String errorInfoStr) {
        this.errorInfoStr = errorInfoStr;
    }

    public void setDownloadStateInt(int downloadStateInt) {
        this.downloadStateInt = downloadStateInt;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setSingleSegment(boolean singleSegment) {
        this.singleSegment = singleSegment;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getExtraParamsStr() {
        return extraParamsStr;
    }

    public String getErrorInfoStr() {
        return errorInfoStr;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public int getDownloadStateInt() {
        return downloadStateInt;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public boolean isSingleSegment() {
        return singleSegment;
    }

    public void setStartedTime(long startedTime) {
        this.startedTime = startedTime;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A plain String map, given a named type so Gson can deserialize into it.
     */
    public static class ExtraParamsMap extends HashMap<String, String> {}

    public void setUrl(String url) {
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getCookie() {
        return cookie;
    }

    public void setId(long id) {
        this.id = id;
    }
}
