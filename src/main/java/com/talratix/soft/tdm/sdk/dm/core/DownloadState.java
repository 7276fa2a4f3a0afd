package com.talratix.soft.tdm.sdk.dm.core;

/**
 * Possible download states of task.
 */
public enum DownloadState {
    /**
     * Task has just only created
     */
    NONE,
    /**
     * Task is waiting for execution
     */
    IN_QUEUE,
    /**
     * Task is initiating
     */
    INIT,
    /**
     * Task is ready for downloading
     */
    READY,
    /**
     * Task is downloading
     */
    DOWNLOADING,
    /**
     * Task is paused
     */
    PAUSED,
    /**
     * Task is stopped
     */
    STOPPED,

    /**
     * Completed data download stage
     */
    DOWNLOAD_FINISHED,

    /**
     * Task is completed
     */
    COMPLETED,
    /**
     * ERROR is in NOT_COMPLETED and ACTIVE_TASK, and resumeTask accepts it.
     */
    ERROR,

    /**
     * An initial connection was already made but stopped being available.
     */
    WAIT_FOR_CONNECT,
    /**
     * Task is being resumed
     */
    RESUME;

    /**
     * Array of download states are non-completed.
     */
    public static final Integer[] NOT_COMPLETED = {INIT.getState(), DOWNLOADING.getState(),
            IN_QUEUE.getState(), DOWNLOAD_FINISHED.getState(),
            WAIT_FOR_CONNECT.getState(), ERROR.getState(), PAUSED.getState(),
            READY.getState(), RESUME.getState()};

    /**
     * Array of download states of tasks which are not completed yet (stopped included).
     */
    public static final Integer[] ACTIVE_TASK = {INIT.getState(), DOWNLOADING.getState(),
            IN_QUEUE.getState(), DOWNLOAD_FINISHED.getState(),
            WAIT_FOR_CONNECT.getState(), ERROR.getState(), PAUSED.getState(),
            READY.getState(), RESUME.getState(), STOPPED.getState()};
    /**
     * Array of download states are of completed task only.
     */
    public static final Integer[] COMPLETED_TASK = {COMPLETED.getState()};

    /**
     * Array of download state are in actual state but not finished.
     * (exclude final state)
     */
    public static final Integer[] DOWNLOADING_TASK = {DOWNLOADING.getState(),
            IN_QUEUE.getState(), INIT.getState(), READY.getState()};

    /**
     * Get {@link DownloadState} corresponding for index.
     *
     * @param index index of {@link DownloadState}
     * @return {@link DownloadState}
     */
    public static DownloadState getDownloadState(int index) {
        // An index outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        DownloadState[] states = DownloadState.values();
        return states[index];
    }

    /**
     * Get state of current instance.
     *
     * @return state of current {@link DownloadState} instance
     */
    public int getState() {
        // The ordinal is the value stored in downloadStateInt and sent as the broadcast "status".
        // For example, COMPLETED is 8 and RESUME is 11. Reordering or inserting constants changes
        // the meaning of stored rows.
        return this.ordinal();
    }
}
