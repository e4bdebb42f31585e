/*
 * Holds one process-wide TraceManager, created lazily, whose constructor registers the log span
 * receiver with htrace. It also keeps a map from request id to htrace TraceInfo, guarded by a
 * read-write lock. initializeTraceManager only forces creation through getInstance, and
 * isInitialized reports whether creation has happened without causing it. get takes the shared
 * read lock so lookups can run together, while put and remove take the exclusive write lock; get
 * returns null for an id that was never put or was removed.
 */
package io.zennenex.trace;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.htrace.Trace;
import org.apache.htrace.TraceInfo;

public class TraceManager {

    /**
     * Map for requestId -> traceInfo
     */
    private final Map<Long, TraceInfo> requestId_traceInfo = new HashMap<Long, TraceInfo>();

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    private enum SingleTonHolder {
        INSTANCE;
        final Object lock = new Object();
        TraceManager manager = null;
    }

    public static boolean isInitialized() {
        return null != SingleTonHolder.INSTANCE.manager;
    }

    public static void initializeTraceManager() {
        getInstance();
    }

    public static TraceManager getInstance() {

        TraceManager ret = SingleTonHolder.INSTANCE.manager;
        if (ret != null) {
            return ret;
        }

        // The second null check, made under the holder's lock, stops two threads that both saw
        // null from each building an instance and each registering a receiver.
        synchronized (SingleTonHolder.INSTANCE.lock) {
            if (SingleTonHolder.INSTANCE.manager == null) {
                SingleTonHolder.INSTANCE.manager = new TraceManager();
            }
            return SingleTonHolder.INSTANCE.manager;
        }
    }

    private TraceManager() {
        //add Log4j SpanReceiver
        Trace.addReceiver(new ESLog4jSpanReceiver());
    }

    public TraceInfo get(Long requestId) {
        rwLock.readLock().lock();
        try {
            return requestId_traceInfo.get(requestId);
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public void remove(Long requestId) {
        rwLock.writeLock().lock();
        try {
            requestId_traceInfo.remove(requestId);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    public void put(Long requestId, TraceInfo traceInfo) {
        rwLock.writeLock().lock();
        try {
            requestId_traceInfo.put(requestId, traceInfo);
        } finally {
            rwLock.writeLock().unlock();
        }
    }
}
