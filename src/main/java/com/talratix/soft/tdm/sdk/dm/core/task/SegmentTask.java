/*
 * Transfers one byte range of a download task into the shared target file, one instance per
 * segment. run opens a Realm for this thread, sizes the file, works out the resume offset and
 * calls downloadRange, which streams the HTTP body into the file at that offset. State changes go
 * through DownloadHost.applyStatus with that Realm. Progress is saved every 512 KiB so a resume
 * can skip bytes already written. Stopping is cooperative: the task and the segment must both stay
 * DOWNLOADING.
 */
package com.talratix.soft.tdm.sdk.dm.core.task;

import com.talratix.soft.tdm.storage.seekable.AdaptiveRandomAccessFile;
import com.talratix.soft.tdm.util.FileUtils;
import com.talratix.soft.tdm.util.IoUtils;
import com.talratix.soft.tdm.sdk.client.HttpClientManager;
import com.talratix.soft.tdm.sdk.client.ResponseStreams;
import com.talratix.soft.tdm.sdk.client.SdkException;
import com.talratix.soft.tdm.sdk.connection.NetworkMonitor;
import com.talratix.soft.tdm.sdk.dm.core.DownloadHost;
import com.talratix.soft.tdm.sdk.dm.core.DownloadState;
import com.talratix.soft.tdm.sdk.dm.store.DownloadSegment;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.SegmentManager;
import com.talratix.soft.tdm.sdk.dm.exception.ContentLengthException;
import com.talratix.soft.tdm.sdk.dm.exception.ManyRequestException;

import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

public class SegmentTask implements Task {

    private static final String TAG = "com.talratix.soft.tdm.sdk.dm.core.a.d";

    private final DownloadTask info;
    private final DownloadHost callback;
    private final DownloadSegment segment;

    public SegmentTask(DownloadHost callback, DownloadTask info, DownloadSegment segment) {
        this.info = info;
        this.segment = segment;
        this.callback = callback;
    }

    private void notifyState(Realm realm, DownloadState state) {
        callback.applyStatus(realm, info, segment, state);
    }

    private boolean isActive() {
        DownloadState taskState = info.getDownloadState();
        DownloadState segState = segment.getDownloadState();
        // Either the task or the segment leaving DOWNLOADING stops the transfer, and this is
        // checked before each 8 KiB read.
        return taskState == DownloadState.DOWNLOADING
                && segState == DownloadState.DOWNLOADING;
    }

    @Override
    public void run() {
        // This Realm serves all status and progress writes of the run and is closed in the outer
        // finally.
        Realm realm = Realm.getDefaultInstance();
        try {
            try {
                File file;
                if (info.isActive()) {
                    file = new File(info.getFolderPath(), info.getName());
                } else {
                    // An inactive task ends the run quietly through the InterruptedException
                    // catch.
                    throw new InterruptedException();
                }
                if (FileUtils.exists(file)) {
                    AdaptiveRandomAccessFile writer = new AdaptiveRandomAccessFile(file, "rw", 65536);
                    try {
                        // Sizing the file to the full task length lets each segment write at its
                        // own offsets.
                        writer.setLength(info.getSize());
                        notifyState(realm, DownloadState.READY);
                        // 当可以恢复时，下载最后一个未完成的块
                        long sIndex = segment.getBeginOffset();
                        if (segment.getLoadedSize() > 0) {
                            // Resumes after saved progress: a segment from 1000 to 1999 with 300
                            // bytes loaded requests 1300 to 1999.
                            sIndex += segment.getLoadedSize();
                        }
                        long eIndex = segment.getEnd();
                        // A start past the end means the segment was already complete, so it goes
                        // straight to COMPLETED.
                        if (sIndex <= eIndex) {
                            downloadRange(realm, writer, sIndex, eIndex);
                        }
                        // Reached after downloadRange returns, which it does only after reporting
                        // DOWNLOAD_FINISHED; every other exit throws.
                        notifyState(realm, DownloadState.COMPLETED);
                    } catch (SdkException x) {
                        onError(realm, x);
                    } finally {
                        IoUtils.close(writer);
                    }

                } else {
                    onError(realm, new FileNotFoundException("File not found: " + file.getPath()));
                }
            } catch (IOException ex) {
                // Refreshes connectivity first; while offline the failure is dropped and no ERROR
                // is reported.
                NetworkMonitor.checkNetwork();
                // 仅在网络可用时报告错误
                if (NetworkMonitor.isConnected()) {
                    onError(realm, ex);
                }
            } catch (InterruptedException e) {
            }
        } finally {
            realm.close();
        }
    }

    /**
     * Requests start to end inclusive, e.g. 0 and 1023 give 'bytes=0-1023'. A negative end leaves
     * the range open, and a negative start sends no Range header. A stop throws
     * InterruptedException.
     */
    private void downloadRange(Realm realm, AdaptiveRandomAccessFile writer,
                               long start, long end)
            throws ContentLengthException, ManyRequestException, IOException, InterruptedException {
        Headers.Builder headersBuilder = new Headers.Builder();
        if (start >= 0) {
            if (end >= 0) {
                headersBuilder.add("Range", "bytes=" + start + "-" + end);
            } else {
                headersBuilder.add("Range", "bytes=" + start + "-");
            }
        }
        notifyState(realm, DownloadState.DOWNLOADING);

        // Each pass sends the same range. A pass ends without return or throw only when the body
        // stream could not be opened, and the loop then retries while still active.
        while (isActive()) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.method("GET", null);
            requestBuilder.headers(headersBuilder.build());
            requestBuilder.url(info.getUrl());
            Request request = requestBuilder.build();

            Response response = HttpClientManager.getInstance().executeRequest(request);
            try {

                int resCode = response.code();
                switch (resCode) {
                    case HttpURLConnection.HTTP_OK:
                        // A server that ignores the range sends the whole file from byte 0. As
                        // after a 429, the task then starts over as one segment.
                        if (start > 0) {
                            throw new ManyRequestException();
                        }
                    // With start at 0, a 200 falls through here and is read like a 206.
                    case HttpURLConnection.HTTP_PARTIAL:
                        long contentRemaining = response.body().contentLength();

                        // An unknown length, which OkHttp gives as -1, or an empty body is
                        // refused.
                        if (contentRemaining <= 0) {
                            throw new ContentLengthException(request.url().toString());
                        }

                        boolean isComplete = false;
                        InputStream stream = ResponseStreams.openBodyStream(response);
                        if (stream != null) {
                            try {
                                writer.seek(start);
                                byte[] buffer = new byte[8192];
                                int count = 0;
                                while (true) {
                                    if (isActive()) {
                                        int length = stream.read(buffer);
                                        if (length != -1) {
                                            writer.write(buffer, 0, length);
                                            count += length;

                                            // 持久化进度
                                            if (count >= 512 * 1024) {
                                                writer.flush();
                                                onProgress(realm, count);
                                                count = 0;
                                            }
                                            continue;
                                        }
                                    }
                                    // 更新下载大小的最终信息
                                    if (isActive()) {
                                        if (count > 0) {
                                            writer.flush();
                                            onProgress(realm, count);
                                        }
                                        isComplete = true;
                                    }

                                    if (isComplete) {
                                        notifyState(realm, DownloadState.DOWNLOAD_FINISHED);
                                        return;
                                    }

                                    break;
                                }
                            } finally {
                                IoUtils.close(stream);
                            }
                        }

                        break;

                    case 429:
                        throw new ManyRequestException();

                    default:
                        // Other codes become an IOException, which run reports only while online.
                        throw new IOException(String.format("Wrong response for %s: %s", info.getUrl(), resCode));
                }

            } finally {
                response.close();
            }

            if (!isActive()) {
                throw new InterruptedException();
            }
        }
        throw new InterruptedException();
    }

    /**
     * Adds the chunk to both the task and segment totals. The task total is broadcast, and the
     * segment total is stored in Realm so a resume starts after it.
     */
    private void onProgress(Realm realm, int count) {
        info.addLoadedSize(count);
        callback.broadcastProgress(info);

        segment.setLoadedSize(segment.getLoadedSize() + count);
        SegmentManager.getInstance().updateSegmentProgress(realm,
                segment.getId(), segment.getLoadedSize());
    }

    private void onError(Realm realm, Exception e) {
        TaskError error = new TaskError(e);
        // The error is attached before the ERROR report so whatever handles that state can read
        // it.
        segment.setErrorInfo(error);
        notifyState(realm, DownloadState.ERROR);
    }

    public DownloadTask getInfo() {
        return info;
    }
}
