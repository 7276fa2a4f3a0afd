package com.talratix.soft.tdm.sdk.dm.core;

/**
 * Config information of download task.
 */
public class DownloadConfig {
    /**
     * Read once when the class loads.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * With 4 CPUs, core size is 5 and max size is 9.
     */
    private static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 2 - 1;
    private static final int SEGMENT_POOL_SIZE = CPU_COUNT + 1;

    /**
     * Get size of segment thread pool, which used for running segment threads.
     *
     * @return a number of thread count
     */
    public static int getSegmentPoolSize() {
        return SEGMENT_POOL_SIZE;
    }

    /**
     * Get maximum number for threads should be allowed while thread pool is drained.
     *
     * @return a number of thread count
     */
    public static int getMaxPoolSize() {
        return MAX_POOL_SIZE;
    }

    /**
     * Get core pool size for running threads.
     * Normal: total CPU cores + 1
     *
     * @return a number of thread count
     */
    public static int getCorePoolSize() {
        return CORE_POOL_SIZE;
    }

    /**
     * Get file buffer size for holding downloaded data.
     *
     * @return size of buffer
     */
    public static long getFileBufferSize() {
        // 32 MiB, which is 33,554,432 bytes. Computed in int and widened to long.
        return 32 * 1024 * 1024;
    }

    /**
     * Get segment buffer size for holding downloaded data from HTTP server.
     *
     * @return size of buffer
     */
    public static long getSegmentBufferSize() {
        // 2 MiB, which is 2,097,152 bytes.
        return 2 * 1024 * 1024;
    }

    /**
     * Get maximum allowed times for download retry.
     *
     * @return maximum count of retry
     */
    public static int getRetryLimit() {
        return 2;
    }
}
