package com.talratix.soft.tdm.sdk.dm.store;

import com.talratix.soft.tdm.sdk.dm.core.DownloadState;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over the default Realm. Every method except the two query methods opens its own Realm
 * and closes it before returning, so callers get detached copies or plain values.
 */
public class DownloadTaskDao {
    private static DownloadTaskDao instance;

    /**
     * Constructor.
     */
    private DownloadTaskDao() {

    }

    /**
     * Get single instance of this class.
     *
     * @return {@link DownloadTaskDao}
     */
    public static DownloadTaskDao getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops a thread
        // that waited on the lock from creating a second instance.
        if (instance == null) {
            synchronized (DownloadTaskDao.class) {
                if (instance == null) {
                    instance = new DownloadTaskDao();
                }
            }
        }
        return instance;
    }

    /**
     * Query for {@link DownloadTask}s is currently active in pool.
     *
     * @param realm {@link Realm}
     * @return {@link RealmResults} of {@link DownloadTask}
     */
    public RealmResults<DownloadTask> getActiveTasksQuery(Realm realm) {
        // Returns live results tied to the caller's Realm, which must stay open while they are
        // read. Newest start first. ACTIVE_TASK includes STOPPED.
        return realm.where(DownloadTask.class)
                .in("downloadStateInt", DownloadState.ACTIVE_TASK)
                .findAll().sort("startedTime", Sort.DESCENDING);
    }

    /**
     * Get completed {@link DownloadTask}s query in pool.
     *
     * @param realm {@link Realm}
     * @return {@link RealmResults} of {@link DownloadTask}
     */
    public RealmResults<DownloadTask> getCompletedTasksQuery(Realm realm) {
        // Live results like the active query, holding COMPLETED tasks only.
        return realm.where(DownloadTask.class)
                .in("downloadStateInt", DownloadState.COMPLETED_TASK)
                .findAll().sort("startedTime", Sort.DESCENDING);
    }

    /**
     * Get list unfinished {@link DownloadTask}s is uncompleted tasks.
     *
     * @return {@link List} of {@link DownloadTask}
     */
    public List<DownloadTask> getUnfinishedTasks() {
        Realm realm = Realm.getDefaultInstance();
        List<DownloadTask> result = new ArrayList<>();
        try {
            // NOT_COMPLETED leaves out NONE, STOPPED and COMPLETED, so those tasks are never
            // returned here.
            for (DownloadTask task : realm.where(DownloadTask.class)
                    .in("downloadStateInt", DownloadState.NOT_COMPLETED)
                    .findAll()) {
                // Copies are detached so they stay readable after the Realm is closed below.
                result.add(realm.copyFromRealm(task));
            }
        } finally {
            realm.close();
        }
        return result;
    }

    /**
     * Count active {@link DownloadTask}s.
     *
     * @return number of {@link DownloadTask}s
     */
    public long countActiveTasks() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // The count is taken while the Realm is still open; the finally block closes it after
            // the value is computed.
            return realm.where(DownloadTask.class)
                    .in("downloadStateInt", DownloadState.ACTIVE_TASK)
                    .count();
        } finally {
            realm.close();
        }
    }

    /**
     * Count completed {@link DownloadTask}s.
     *
     * @return number of {@link DownloadTask}s
     */
    public long countCompletedTasks() {
        Realm realm = Realm.getDefaultInstance();
        try {
            return realm.where(DownloadTask.class)
                    .in("downloadStateInt", DownloadState.COMPLETED_TASK)
                    .count();
        } finally {
            realm.close();
        }
    }

    /**
     * Find a {@link DownloadTask} in {@link Realm} with correspond attributes of {@link DownloadTask}.
     *
     * @param url          {@link DownloadTask#url}
     * @param filename     {@link DownloadTask#filename}
     * @param fileLocation {@link DownloadTask#fileLocation}
     * @return unmanaged {@link DownloadTask}
     */
    public DownloadTask findTask(String url, String filename, String fileLocation) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Matches on the stored fields "name" and "folderPath", and all three must be equal.
            // Only the first match is used.
            DownloadTask task = realm.where(DownloadTask.class)
                    .equalTo("url", url)
                    .equalTo("name", filename)
                    .equalTo("folderPath", fileLocation)
                    .findFirst();
            // Null when nothing matches; otherwise a detached copy.
            return task != null ? realm.copyFromRealm(task) : null;
        } finally {
            realm.close();
        }
    }

    /**
     * Update {@link DownloadTask}'s {@link DownloadTask#lastUpdatedTime} is equal to system current-time.
     *
     * @param task {@link DownloadTask}
     */
    public void touchTask(final DownloadTask task) {
        // The timestamp is set on the passed object even when nothing is saved.
        task.setLastUpdatedTime(System.currentTimeMillis());
        Realm realm = Realm.getDefaultInstance();
        try {
            // An id of 0 or less means the task was never inserted, so it is only stamped in
            // memory.
            if (task.getId() > 0) {
                realm.executeTransaction(new TaskSaveTransaction(this, task));
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Find a {@link DownloadTask} in {@link Realm} with correspond {@link DownloadTask#id}.
     *
     * @param taskId {@link DownloadTask#id}
     * @return unmanaged {@link DownloadTask}
     */
    public DownloadTask findTaskById(long taskId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            DownloadTask task = realm.where(DownloadTask.class).equalTo("id", taskId).findFirst();
            return task != null ? realm.copyFromRealm(task) : null;
        } finally {
            realm.close();
        }
    }

    /**
     * Insert a {@link DownloadTask} to {@link Realm}.
     *
     * @param task {@link DownloadTask}
     * @return Correspond auto-generated ID of task
     */
    public synchronized long insertTask(DownloadTask task) {
        // On insert, started and last-updated time are the same instant.
        task.setStartedTime(System.currentTimeMillis());
        task.setLastUpdatedTime(task.getStartedTime());//init
        Realm realm = Realm.getDefaultInstance();
        try {
            // Next id is the highest stored id plus one, or 1 for an empty table. For example, ids
            // 1, 2 and 5 give 6. Deleting the highest row lets its id be issued again.
            Number currentId = realm.where(DownloadTask.class).max("id");
            long id = currentId != null ? currentId.longValue() + 1 : 1;
            task.setId(id);
            // The id is set on the caller's object before saving, so the caller can read it from
            // the task as well as from the return value.
            realm.executeTransaction(new TaskInsertTransaction(this, task));
            return id;
        } finally {
            realm.close();
        }
    }

    /**
     * Get the size of the downloaded data
     *
     * @param taskId {@link DownloadTask#id}
     * @return Downloaded data size
     */
    public long getLoadedSize(long taskId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Sums loadedSize over every segment of the task. A null result becomes 0.
            Number loadedSize = realm.where(DownloadSegment.class)
                    .equalTo("taskId", taskId)
                    .sum("loadedSize");
            return loadedSize != null ? loadedSize.longValue() : 0;
        } finally {
            realm.close();
        }
    }

    /**
     * Delete a {@link DownloadTask} in {@link Realm} with correspond ID of this task.
     *
     * @param taskId {@link DownloadTask#id}
     */
    public void deleteTask(final long taskId) {
        Realm realm = Realm.getDefaultInstance();
        try {
            // findAll removes every row with this id. A missing id deletes nothing.
            RealmResults<DownloadTask> tasks = realm.where(DownloadTask.class).equalTo("id", taskId).findAll();
            realm.executeTransaction(new TaskResultsDeleteTransaction(this, tasks));
        } finally {
            realm.close();
        }
    }
}
