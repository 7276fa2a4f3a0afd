package com.talratix.soft.tdm.sdk.dm.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talratix.soft.tdm.sdk.dm.DownloadService;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Groups tasks into sessions. The session id survives restarts through preferences; the task maps
 * live in memory only.
 */
public class SessionManager {
    private final AtomicInteger sessionId = new AtomicInteger(0);
    /**
     * All active session tasks.
     * Map key is task-ID ({@link DownloadTask#id})
     */
    private final ConcurrentHashMap<Long, DownloadTask> activeTasks;

    /**
     * The tasks were completed in {@link #activeTasks}.
     * Map key is task-ID ({@link DownloadTask#id})
     */
    private final ConcurrentHashMap<Long, DownloadTask> completedTasks;

    /**
     * The tasks were stopped in {@link #activeTasks}
     * Map key is task-ID ({@link DownloadTask#id})
     */
    private final ConcurrentHashMap<Long, DownloadTask> stoppedTasks;

    /**
     * Constructor.
     */
    public SessionManager() {
        this.activeTasks = new ConcurrentHashMap<>(64);
        this.completedTasks = new ConcurrentHashMap<>(64);
        this.stoppedTasks = new ConcurrentHashMap<>(64);

        // 0 on first run.
        int remainSessionId = getPrefs().getInt("session_id", 0);
        sessionId.set(remainSessionId);
    }

    /**
     * Get shared preferences.
     *
     * @return {@link SharedPreferences}
     */
    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(DownloadService.getInstance());
    }

    /**
     * Check whether all active tasks were completely handled.
     *
     * @return is all active tasks were completely handled
     */
    public boolean allTasksSettled() {
        // Compares counts only. For example, 3 active with 2 completed and 1 stopped is settled.
        // An empty session never is.
        return activeTasks.size() > 0 && activeTasks.size() == completedTasks.size() + stoppedTasks.size();
    }

    /**
     * Start new session for new coming request.
     * (cleanup old session-data)
     */
    public void startNewSession() {
        // Maps are cleared before the id advances.
        completedTasks.clear();
        stoppedTasks.clear();
        activeTasks.clear();

        // apply() writes to preferences in the background.
        sessionId.incrementAndGet();
        PreferenceManager.getDefaultSharedPreferences(DownloadService.getInstance())
                .edit()
                .putInt("session_id", sessionId.get())
                .apply();
    }

    /**
     * Track a new comming {@link DownloadTask}.
     * (monitoring, update state ...)
     *
     * @param task {@link DownloadTask}
     */
    public void trackTask(DownloadTask task) {
        // The same id replaces the earlier entry, so tracking a task again does not add to the
        // count.
        activeTasks.put(task.getId(), task);
        // A task that starts again is no longer settled.
        completedTasks.remove(task.getId());
        stoppedTasks.remove(task.getId());
    }

    /**
     * Record a stopped or completed {@link DownloadTask} as settled.
     *
     * @param task {@link DownloadTask}
     */
    public void categorizeTask(DownloadTask task) {
        // States other than STOPPED and COMPLETED are not recorded.
        switch (task.getDownloadState()) {
            case STOPPED:
                stoppedTasks.put(task.getId(), task);
                break;
            case COMPLETED:
                completedTasks.put(task.getId(), task);
                break;
        }

    }
}
