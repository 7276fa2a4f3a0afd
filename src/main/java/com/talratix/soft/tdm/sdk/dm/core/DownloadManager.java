package com.talratix.soft.tdm.sdk.dm.core;

import android.content.Intent;
import android.text.TextUtils;

import com.talratix.soft.tdm.util.FileUtils;
import com.talratix.soft.tdm.util.ThreadPools;
import com.talratix.soft.tdm.sdk.client.CookieStore;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.task.DownloadTaskRunner;
import com.talratix.soft.tdm.sdk.dm.core.task.TaskError;
import com.talratix.soft.tdm.sdk.dm.exception.ContentLengthException;
import com.talratix.soft.tdm.sdk.dm.exception.CreateFileException;
import com.talratix.soft.tdm.sdk.dm.exception.ManyRequestException;
import com.talratix.soft.tdm.sdk.dm.exception.StorageIOException;
import com.talratix.soft.tdm.sdk.dm.exception.UnAuthorizedException;
import com.talratix.soft.tdm.sdk.dm.store.DownloadSegment;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.sdk.dm.store.SegmentManager;

import io.realm.Realm;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Entry point for downloads. It owns the scheduler, the session bookkeeping and the stop listener.
 */
public class DownloadManager implements DownloadHost {
    final TaskScheduler queue;
    private final SessionManager sessionManager = new SessionManager();
    private TaskStopListener listener;

    /**
     * Constructor.
     */
    public DownloadManager() {
        queue = new TaskScheduler();
        // Restoring runs in the background, so tasks created right after construction may be
        // queued before restored ones.
        ThreadPools.executeBackground(new TaskRestorer(this));
    }

    /**
     * Reuses a task with the same url, name and folder. A STOPPED or COMPLETED one is deleted and
     * replaced by a new task with a new id. Any other state returns the existing id without
     * submitting again.
     */
    public long startDownload(String url, String filename, String fileLocation, long expectedSize) {
        DownloadTask task = DownloadTaskDao.getInstance().findTask(url, filename, fileLocation);
        if (task == null) {
            return createTask(url, filename, fileLocation, expectedSize);
        } else {
            switch (task.getDownloadState()) {
                case STOPPED:
                case COMPLETED:
                    DownloadTaskDao.getInstance().deleteTask(task.getId());
                    return createTask(url, filename, fileLocation, expectedSize);
            }
            return task.getId();
        }
    }

    /**
     * Try to restart a task which was stopped.
     * (Generally if task was stopped suddenly, it could be caused by any unknown-exception)
     *
     * @param task {@link DownloadTask}
     */
    public void retryTask(DownloadTask task) {
        // Chooses pause, resume or stop from the class of the last error. The first matching rule
        // wins. FileNotFoundException is an IOException, so its rule must stay above the
        // IOException rule or missing files would be retried.
        TaskError lastError = task.getErrorInfo();

        // Retries are counted per error class in extra params, keyed by class name. The first
        // IOException stores 1 and resumes. The second stores 2 and falls through to a stop.
        int tryCount = 0;
        if (lastError != null) {
            TaskError errorInfo = task.getErrorInfo();
            if (errorInfo != null) {
                TaskError currentError = task.getErrorInfo();
                if (currentError != null) {
                    String strExtra = task.getExtraParams().get(currentError.getClassName());
                    if (!TextUtils.isEmpty(strExtra)) {
                        tryCount = Integer.parseInt(strExtra);
                    }
                }
                tryCount++;
                task.getExtraParams().put(errorInfo.getClassName(), String.valueOf(tryCount));
            }

            try {
                //In case of exception is cancel task, dont try automatically
                Class taskError = lastError.getExceptionClass();
                if (InterruptedException.class.isAssignableFrom(taskError)) {
                    setTaskState(task, DownloadState.PAUSED, null);
                    return;
                }
                if (CreateFileException.class.isAssignableFrom(taskError)) {//internal error
                    //this error occurs when cant create file in the storage
                    setTaskState(task, DownloadState.STOPPED, lastError);
                    return;
                }

                if (StorageIOException.class.isAssignableFrom(taskError)) {//internal error
                    setTaskState(task, DownloadState.STOPPED, lastError);
                    return;
                }
                if (FileNotFoundException.class.isAssignableFrom(taskError)) {//Internal error
                    setTaskState(task, DownloadState.STOPPED, lastError);
                    return;
                }
                // Network errors get one automatic resume per error class.
                if (IOException.class.isAssignableFrom(taskError)
                        && tryCount <= 1) {//network error
                    setTaskState(task, DownloadState.RESUME, null);
                    return;
                }

                // Drops saved segments and restarts from zero, with no count limit.
                if (IllegalStateException.class.isAssignableFrom(taskError)) {
                    //delete all old segments then retry again
                    SegmentManager.getInstance().deleteSegments(task.getId());
                    task.setLoadedSize(0);
                    setTaskState(task, DownloadState.RESUME, null);
                    return;
                }

                if (UnAuthorizedException.class.isAssignableFrom(taskError)) {
                    setTaskState(task, DownloadState.STOPPED, lastError);
                    return;
                }
                if (ContentLengthException.class.isAssignableFrom(taskError)) {
                    setTaskState(task, DownloadState.STOPPED, lastError);
                    return;
                }

                // Same reset as IllegalStateException, and it also sets singleSegment.
                if (ManyRequestException.class.isAssignableFrom(taskError)) {
                    SegmentManager.getInstance().deleteSegments(task.getId());
                    task.setLoadedSize(0);
                    task.setSingleSegment(true);
                    setTaskState(task, DownloadState.RESUME, null);
                    return;
                }

            } catch (Exception e) {
                // any failure here ends in stopping the task below
            }
        }

        // Reached when there is no error info, when no rule matched, or when a check threw. Only
        // this path notifies the listener; the earlier STOPPED returns do not.
        setTaskState(task, DownloadState.STOPPED, lastError);
        if (listener != null) {
            listener.onTaskStopped(task);
        }
    }

    /**
     * Re-run one or whole the task.
     *
     * @param taskId an identified value which auto generated.
     *               Use {@link DownloadTask#getId()} for getting this id.
     * @return whether the task was resumed
     */
    public boolean resumeTask(long taskId) {
        // Uses the queued instance if present, else a database copy.
        DownloadTask task = getTask(taskId);
        if (task != null) {
            boolean canResumable = false;

            switch (task.getDownloadState()) {
                case PAUSED:
                case ERROR:
                case WAIT_FOR_CONNECT:
                // RESUME is accepted, so an already-resuming task is enqueued and submitted again.
                // setTaskState then changes nothing and sends no broadcast.
                case RESUME:
                    canResumable = true;
                    break;
            }
            if (canResumable) {
                setTaskState(task, DownloadState.RESUME, null);
                enqueueTask(task);
                queue.submit(this, task);
            }
            return canResumable;
        }
        return false;
    }

    /**
     * No state check: any existing task is restarted with error cleared and a new start time. An
     * unknown id is ignored.
     */
    public void forceResume(long taskId) {
        DownloadTask task = getTask(taskId);
        if (task != null) {
            task.setErrorInfo(null);
            task.setStartedTime(System.currentTimeMillis());
            setTaskState(task, DownloadState.RESUME, null);
            enqueueTask(task);
            queue.submit(this, task);
        }
    }

    /**
     * Add task into session-manager.
     *
     * @param task new coming task
     */
    void enqueueTask(DownloadTask task) {
        // The settled check, the new session and the put happen under one lock, so two callers
        // cannot both start a session.
        synchronized (sessionManager) {
            // An empty session never counts as settled, so the first task joins the current
            // session id.
            if (sessionManager.allTasksSettled()) {// start new session
                sessionManager.startNewSession();
            }
            sessionManager.trackTask(task);
        }
    }

    /**
     * Record a settled task in the {@link SessionManager}.
     *
     * @param task {@link DownloadTask}
     */
    private void releaseTask(DownloadTask task) {
        synchronized (sessionManager) {
            sessionManager.categorizeTask(task);
        }
    }

    /**
     * Request the given state for all the tasks in queue.
     *
     * @param downloadState Target {@link DownloadState}
     */
    public void updateAllStatus(DownloadState downloadState) {
        // Tasks that are paused, stopped or completed are skipped by setStateById.
        for (long currentId : queue.getTaskIds()) {
            setStateById(currentId, downloadState);
        }
    }

    /**
     * Resume inactive unfinished tasks while the service is connected.
     */
    public void resumeWaitingTasks() {
        // Only inactive tasks are resumed here. The restorer also takes active ones.
        if (DownloadServiceConnector.getInstance().getService().isConnected()) {
            List<DownloadTask> unfinishedTasks = DownloadTaskDao.getInstance().getUnfinishedTasks();
            if (!unfinishedTasks.isEmpty()) {
                for (DownloadTask task : unfinishedTasks) {
                    if (task.isInactive()) {
                        setTaskState(task, DownloadState.RESUME, null);
                        enqueueTask(task);
                        queue.submit(this, task);
                    }
                }
            }
        }
    }

    /**
     * Send broadcast message for download progress of task.
     *
     * @param task {@link DownloadTask}
     */
    public void broadcastProgress(DownloadTask task) {
        sendTaskBroadcast("download_progress", task);
    }

    /**
     * Does nothing when the state is unchanged: no save, no broadcast, and error info is not
     * replaced. Runs under the task's write lock. The state and error are saved first, then the
     * complete broadcast goes out before the status broadcast, then cleanup runs.
     */
    public void setTaskState(DownloadTask task, DownloadState state, TaskError errorInfo) {
        task.getLock().writeLock().lock();
        try {
            if (task.getDownloadState() != state) {
                task.updateState(state);
                task.setErrorInfo(errorInfo);
                // Saved only when the task has an id above 0.
                DownloadTaskDao.getInstance().touchTask(task);
                if (task.getDownloadState() == DownloadState.COMPLETED) {
                    sendTaskBroadcast("download_complete", task);
                }
                sendTaskBroadcast("download_status", task);

                switch (state) {
                    // Segments and the partial file are kept. releaseTask records only STOPPED and
                    // COMPLETED, so these tasks stay unsettled in the session.
                    case PAUSED://Task is still exist
                    case WAIT_FOR_CONNECT:
                        //we dont need to clean data in this state
                        releaseTask(task);
                        queue.cancel(task);
                        break;
                    // Deletes saved segments and the partial file, so the next start begins from
                    // zero.
                    case STOPPED:
                    case ERROR:
                        releaseTask(task);
                        queue.cancel(task);
                        //clean loaded-data, so in next time we don't need to re-check them.
                        SegmentManager.getInstance().deleteSegments(task.getId());
                        FileUtils.deleteFileAt(task.getFolderPath(), task.getName());
                        break;
                    case COMPLETED:
                        releaseTask(task);
                        queue.cancel(task);
                        break;
                }
            }
        } finally {
            task.getLock().writeLock().unlock();
        }
    }


    /**
     * Set new action for a segment.
     *
     * @param realm         {@link Realm}
     * @param task          {@link DownloadTask} owning the segment
     * @param segment       target {@link DownloadSegment}
     * @param downloadState new state of target {@link DownloadSegment}
     */
    public void applyStatus(Realm realm, DownloadTask task, DownloadSegment segment, DownloadState downloadState) {
        // The segment is written through the caller's Realm. The running action, if any, is then
        // told about the segment.
        segment.setDownloadState(downloadState);
        SegmentManager.getInstance().updateSegment(realm, segment);

        DownloadTaskRunner runner = queue.getTask(task.getId());
        if (runner != null) {
            runner.onSegmentStateChanged(segment);
        }
    }

    /**
     * Delete a task which is not in queue.
     *
     * @param taskId desired {@link DownloadTask#id}
     */
    public void removeTask(long taskId) {
        // Does nothing while the scheduler holds the task. Segment rows are deleted even when no
        // task row exists.
        DownloadTask info = queue.getInfo(taskId);
        if (info == null) {
            DownloadTask task = getTask(taskId);
            if (task != null) {
                releaseTask(task);
                queue.cancel(task);
            }
            SegmentManager.getInstance().deleteSegments(taskId);
            DownloadTaskDao.getInstance().deleteTask(taskId);
        }
    }

    /**
     * Set the implementation of {@link TaskStopListener} which listening for the case of task was stopped.
     *
     * @param listener implementation of {@link TaskStopListener}
     */
    public void setListener(TaskStopListener listener) {
        this.listener = listener;
    }

    /**
     * Returns a {@link DownloadTask} via queue task-center.
     * If there was no ongoing task was found in queue, task in DB will got
     *
     * @param taskId an identified value which auto generated.
     *               Use {@link DownloadTask#getId()} for getting this id.
     * @return {@link DownloadTask}
     */
    public DownloadTask getTask(long taskId) {
        // The queued instance is preferred. The database fallback is a detached copy.
        DownloadTask currentTask = queue.getInfo(taskId);
        return currentTask != null ? currentTask : DownloadTaskDao.getInstance().findTaskById(taskId);
    }

    /**
     * Insert new downloadable-task to base.
     * This task will be put into pool after auto generated an unique-id for it.
     * (Can get in any times with {@link DownloadTask#getId()}
     *
     * @param url          HTTP address of resource
     * @param filename     Full name of resource with full extension. (e.g. apk_file.apk)
     * @param fileLocation Desired location which be used for persisting of resource
     * @param expectedSize taskSize of downloadable resource
     * @return a unique-id
     */
    private Long createTask(String url, String filename, String fileLocation, long expectedSize) {
        //create task
        DownloadTask pendingTask = new DownloadTask(url, fileLocation, filename, expectedSize);
        // The row is stored already IN_QUEUE, with the cookie for the url.
        pendingTask.updateState(DownloadState.IN_QUEUE);
        pendingTask.setCookie(CookieStore.getInstance().getCookie(pendingTask.getUrl()));

        // Sets id, start time and last-updated time on pendingTask; the id is read back from it
        // below.
        DownloadTaskDao.getInstance().insertTask(pendingTask);

        //execute
        enqueueTask(pendingTask);
        queue.submit(this, pendingTask);

        return pendingTask.getId();
    }

    /**
     * Request of changing state (pause, stop, resolve) for desired task.
     *
     * @param taskId an identified value which auto generated.
     *               Use {@link DownloadTask#getId()} for getting this id.
     * @param action possible value of {@link DownloadState}
     * @return whether the state was applied
     */
    public boolean setStateById(long taskId, DownloadState action) {
        DownloadTask task = queue.getInfo(taskId);
        // Only tasks held by the scheduler that are not paused, stopped or completed accept a new
        // state.
        boolean canProcess = task != null && !task.isPaused()
                && !task.isStopped() && !task.isCompleted();
        if (canProcess) {
            setTaskState(task, action, null);
        }
        return canProcess;
    }

    /**
     * Send local broadcast message for the given action with the task data.
     *
     * @param action broadcast action
     * @param task   {@link DownloadTask}
     */
    private void sendTaskBroadcast(String action, DownloadTask task) {
        // "status" is the ordinal. "error_info" is present only when the task has error info.
        Intent intent = new Intent(action);
        intent.putExtra("dm_file_id", task.getId());
        intent.putExtra("url", task.getUrl());
        intent.putExtra("filename", task.getName());
        intent.putExtra("destination", task.getFolderPath());
        intent.putExtra("status", task.getDownloadState().getState());
        if (task.getErrorInfo() != null) {
            intent.putExtra("error_info", task.getErrorInfo().toString());
        }
        intent.putExtra("loaded_size", task.getLoadedSize());
        intent.putExtra("max_size", task.getSize());
        intent.putExtra("last_update", task.getLastUpdatedTime());

        // The extras are filled now, so later changes to the task do not alter this broadcast.
        ThreadPools.executeSerial(new BroadcastRunnable(this, intent));
    }
}
