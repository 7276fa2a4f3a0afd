/*
 * Drives one download task through its states on a pool thread. run loops on the task's current
 * state: it probes the total length, checks free space, creates the file and splits the work into
 * stored segments. Each segment then goes to a TaskExecutor. State changes go out through the
 * DownloadHost callback, and the loop re-reads the state on every pass. Segment tasks report back
 * through onSegmentStateChanged, which decides whether the whole task is finished, retried or
 * failed.
 */
package com.talratix.soft.tdm.sdk.dm.core.task;

import android.text.TextUtils;

import com.talratix.soft.tdm.util.FileUtils;
import com.talratix.soft.tdm.sdk.client.CookieStore;
import com.talratix.soft.tdm.sdk.client.HttpClientManager;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.DownloadHost;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.core.TaskExecutor;
import com.talratix.soft.tdm.sdk.dm.store.DownloadSegment;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.SegmentManager;
import com.talratix.soft.tdm.sdk.dm.exception.ContentLengthException;
import com.talratix.soft.tdm.sdk.dm.exception.CreateFileException;
import com.talratix.soft.tdm.sdk.dm.exception.StorageIOException;
import com.talratix.soft.tdm.sdk.dm.exception.UnAuthorizedException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class DownloadTaskRunner implements Task {

    private static final String TAG = "com.talratix.soft.tdm.sdk.dm.core.a.a";

    private final DownloadHost callback;

    private final DownloadTask info;

    /** 此任务拥有的线程或HTTP请求 */
    private TaskExecutor segmentExecutor;

    /**
     * Download task
     *
     * @param info dltask info
     */
    public DownloadTaskRunner(DownloadHost callback, DownloadTask info) {
        this.callback = callback;
        this.info = info;
        this.segmentExecutor = new TaskExecutor();

        // Registers the task's cookie for its URL before any request for this task is built.
        CookieStore.getInstance().putCookie(info.getUrl(), info.getCookie());
    }

    /**
     * 解析HTTP响应头以确定要下载的内容总长度
     */
    private void parseContentLength(DownloadTask info, Response response)
            throws ContentLengthException, UnAuthorizedException {
        // On 200 the size comes from Content-Length. On 206 it is the total after the last '/' of
        // Content-Range, e.g. 'bytes 0-0/52428800' gives 52428800. A 401 raises
        // UnAuthorizedException; any other code or a missing header raises ContentLengthException.
        int resStatus = response.code();

        switch (resStatus) {
            case HttpURLConnection.HTTP_OK:
                String contentLengthHeader = response.header("Content-Length");
                if (contentLengthHeader != null && !TextUtils.isEmpty(contentLengthHeader)) {
                    // A non-numeric value makes Long.parseLong throw NumberFormatException, which
                    // the callers catch and report as ERROR.
                    info.setSize(Long.parseLong(contentLengthHeader));
                    return;
                }
                break;
            case HttpURLConnection.HTTP_PARTIAL:
                String contentRange = response.header("Content-Range");
                if (contentRange != null && !TextUtils.isEmpty(contentRange)) {
                    String contentLength = contentRange.substring(contentRange.lastIndexOf("/") + 1);
                    if (!TextUtils.isEmpty(contentLength)) {
                        info.setSize(Long.parseLong(contentLength));
                        return;
                    }
                }
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new UnAuthorizedException();
        }

        throw new ContentLengthException();
    }

    private void checkStorage()
            throws CreateFileException, StorageIOException {
        // Free space is read for the storage root holding the target folder; an unknown size of 0
        // always passes.
        File targetRoot = new File(info.getFolderPath());
        File root = FileUtils.getStorageRoot(targetRoot);
        long availableSpace = FileUtils.getAvailableSpace(root);
        boolean outOfSpace = info.getSize() > availableSpace;
        if (outOfSpace) {
            throw new StorageIOException();
        }

        try {
            // The file is created up front because SegmentTask fails a segment when the file is
            // missing.
            FileUtils.createFile(info.getFolderPath(), info.getName());
        } catch (IOException e) {
            throw new CreateFileException();
        }
    }

    private boolean checkNetwork() {
        DownloadServiceConnector connection = DownloadServiceConnector.getInstance();
        // Besides returning the answer, this reports WAIT_FOR_CONNECT when offline, a state on
        // which run returns.
        boolean connected = connection.getService().isConnected();

        if (!connected) {
            notifyState(DownloadState.WAIT_FOR_CONNECT);
        }

        return connected;
    }

    private void loadSegments() {
        SegmentManager manager = SegmentManager.getInstance();
        DownloadTask parent = info;
        List<DownloadSegment> segments = manager.getSegments(parent.getId());

        // No stored segments means none were made yet, so fresh ones are created the same way
        // prepare does.
        if (segments.isEmpty()) {
            if (parent.isSingleSegment()) {
                manager.createSingleSegment(parent);
            } else {
                manager.createSegments(parent);
            }
        } else {
            // Loaded size is rebuilt from the stored segments and is zeroed first so nothing is
            // counted twice; segments at 100 and 250 bytes give 350.
            parent.setLoadedSize(0);
            for (DownloadSegment sub : segments) {
                parent.addLoadedSize(sub.getLoadedSize());
            }
        }
    }

    private void resetProgress() {
        // Drops stored segments, zeroes progress and cancels this task's segment tasks, so a new
        // start or a completion leaves no old progress behind.
        SegmentManager.getInstance().deleteSegments(info.getId());
        info.setLoadedSize(0);
        segmentExecutor.cancelTasksOf(info.getId());
    }

    private void prepare() {
        try {
            // The order matters: the size from probeLength is needed by the space check and by
            // segment creation, and old segments go before new ones are made. Any Throwable
            // becomes an ERROR state.
            if (checkNetwork()) {
                probeLength();
                checkStorage();
                resetProgress();

                if (info.isSingleSegment()) {
                    SegmentManager.getInstance().createSingleSegment(info);
                } else {
                    SegmentManager.getInstance().createSegments(info);
                }

                notifyState(DownloadState.READY);
            }

        } catch (Throwable e) {
            handleError(e);
        }
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // DOWNLOADING is reported before any segment is submitted; SegmentTask only transfers
        // bytes while the task state reads DOWNLOADING.
        if (checkNetwork()) {
            // With no segments returned, the task is marked finished. Otherwise each segment goes
            // to the segment executor.
            List<DownloadSegment> segList = SegmentManager.getInstance().getUnfinishedSegments(info.getId());
            if (segList.size() > 0) {
                notifyState(DownloadState.DOWNLOADING);
                for (DownloadSegment seg : segList) {
                    segmentExecutor.submit(callback, info, seg);
                }
            } else {
                notifyState(DownloadState.DOWNLOAD_FINISHED);
            }
        }
    }

    private void probeLength()
            throws ContentLengthException, UnAuthorizedException, IOException {
        long size = info.getSize();
        // Probes only while the size is still 0, so a task with a known size sends no request.
        if (size == 0) {
            Request.Builder builder = new Request.Builder();
            builder.url(info.getUrl());
            builder.method("HEAD", null);
            Request request = builder.build();

            Response response;
            try {
                response = HttpClientManager.getInstance().executeRequest(request);
            } catch (IOException x) {
                // HEAD 请求失败时改用 GET 请求
                builder = new Request.Builder();
                // A GET carrying a Range header with an empty value; if this request also fails,
                // its IOException reaches the caller.
                builder.url(info.getUrl());
                builder.method("GET", null);
                builder.header("Range", "");
                request = builder.build();
                response = HttpClientManager.getInstance().executeRequest(request);
            }
            if (response != null) {
                try {
                    parseContentLength(info, response);
                } finally {
                    // The response is closed even when parsing throws.
                    response.close();
                }
            }
        }
    }

    @Override
    public void run() {
        // Branches that do not return rely on the state having changed through the callback, or on
        // a wait, before the next pass.
        while (true) {
            // 按任务状态分派处理
            switch (info.getDownloadState()) {
                case IN_QUEUE:
                    // Offline, checkNetwork reports WAIT_FOR_CONNECT and the next pass returns.
                    if (checkNetwork()) {
                        notifyState(DownloadState.INIT);
                    }
                    break;
                case INIT:
                    prepare();
                    break;
                case READY:
                    startDownload();
                    break;
                case DOWNLOADING:
                    // Blocks this pool thread while segments transfer, then re-reads the state.
                    info.waitForSignal();
                    break;
                case PAUSED:
                case WAIT_FOR_CONNECT:
                    return;
                case STOPPED: {
                    long taskId = info.getId();
                    segmentExecutor.cancelTasksOf(taskId);
                    return;
                }
                case DOWNLOAD_FINISHED:
                    // A finished transfer is turned into COMPLETED, which the next pass handles.
                    callback.setTaskState(info, DownloadState.COMPLETED, null);
                    break;
                case COMPLETED:
                    info.setErrorInfo(null);
                    resetProgress();
                    return;
                case ERROR:
                    if (checkNetwork()) {
                        // Retries only when online; offline, checkNetwork reports WAIT_FOR_CONNECT
                        // instead.
                        callback.retryTask(info);
                    }
                    break;
                case RESUME:
                    if (checkNetwork()) {
                        try {
                            File file = info.getFile();
                            // A missing file cannot be resumed, so the task is prepared from
                            // scratch, which also discards saved segments.
                            if (!FileUtils.exists(file)) {
                                prepare();
                                break;
                            }

                            probeLength();
                            checkStorage();
                            // Unlike prepare, this keeps saved segments and their progress.
                            loadSegments();
                            notifyState(DownloadState.READY);

                        } catch (Exception e) {
                            handleError(e);
                        }
                    }
                    break;
                default:
            }
        }
    }

    /**
     * When another segment still runs, nothing more happens. Otherwise, no unfinished segment
     * means the task is finished. If segments remain, the first one in ERROR decides: a
     * SocketTimeoutException or subclass restarts the unfinished segments through startDownload.
     * Any other error, including a class name that cannot be loaded, is copied to the task as
     * ERROR. If none of them is in ERROR, the state is left as it is.
     */
    public void onSegmentStateChanged(DownloadSegment segment) {
        // 检查此任务是否仍处于活动状态
        boolean taskRunning = true;
        // For the listed states nothing is cancelled and the task counts as running. Any other
        // state cancels this segment and checks whether others still run.
        switch (segment.getDownloadState()) {
            case INIT:
            case READY:
            case DOWNLOADING:
            case DOWNLOAD_FINISHED:
            case RESUME:
                break;
            default:
                segmentExecutor.cancel(segment.getId());
                taskRunning = segmentExecutor.hasRunningTasks();

        }

        // 显示下一个部分的错误
        if (!taskRunning) {
            List<DownloadSegment> segList = SegmentManager.getInstance().getUnfinishedSegments(info.getId());

            if (segList.size() == 0) {
                notifyState(DownloadState.DOWNLOAD_FINISHED);
            } else {
                for (DownloadSegment s : segList) {
                    if (s.getDownloadState() != DownloadState.ERROR) {
                        continue;
                    }
                    TaskError errorInfo = s.getErrorInfo();
                    if (errorInfo != null) {
                        try {
                            Class<?> clazz = errorInfo.getExceptionClass();
                            if (SocketTimeoutException.class.isAssignableFrom(clazz)) {
                                startDownload();
                                return;
                            }
                        } catch (ClassNotFoundException x) {
                            // ignored
                        }
                    }
                    info.setErrorInfo(s.getErrorInfo());
                    info.updateState(DownloadState.ERROR);
                    // Only the first errored segment is reported.
                    break;
                }
            }
        }
    }

    public DownloadTask getInfo() {
        return info;
    }

    private void notifyState(DownloadState state) {
        callback.setTaskState(info, state, null);
    }

    private void handleError(Throwable error) {
        // The TaskError keeps the exception's class name and message.
        callback.setTaskState(info, DownloadState.ERROR, new TaskError(error));
    }

}
