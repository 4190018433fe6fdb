package cn.solrara.cloud.notify;

/**
 * Holds no state. The marker argument is ignored, and only the private constructor runs.
 */
public final class NotifyCompanionB {
    private NotifyCompanionB() {}

    public NotifyCompanionB(Z0.c_2 marker) {
        this();
    }
}
