/*
 * Lazily creates a single shared instance on the first getInstance call; the volatile field lets
 * later callers read it without taking the lock.
 */
package app.concurrent;

import java.util.concurrent.Executors;

public final class AppExecutors {
    public static volatile AppExecutors instance;
    public final Object lock;

    // mode 1 holds a lock and starts a worker pool; any other mode wraps a mode-1 instance
    public AppExecutors(int mode) {
        super();
        switch (mode) {
            case 1:
                lock = new Object();
                Executors.newFixedThreadPool(4, Executors.defaultThreadFactory());
                return;
            default:
                lock = new AppExecutors(1);
                return;
        }
    }

    public static AppExecutors getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppExecutors.class) {
            // Rechecked under the class lock so that two threads that both saw null construct only
            // one instance, with mode 0 taking the wrapping branch.
            if (instance == null) {
                instance = new AppExecutors(0);
            }
        }
        return instance;
    }
}
