package cn.solrara.cloud.notify;

/**
 * Holds no state. The marker argument is ignored, and only the private constructor runs.
 */
public final class NotifyStoreCompanion {
    private NotifyStoreCompanion() {}

    public NotifyStoreCompanion(Z0.c_2 marker) {
        this();
    }
}
