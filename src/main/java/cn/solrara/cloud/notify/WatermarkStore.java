/*
 * Per-user persistence of the two notification watermarks and a baseline-ready flag, used by
 * NotificationPlanner.
 */
package cn.solrara.cloud.notify;

/**
 * 按账号的水位与基线标记持久化接口。
 */
public interface WatermarkStore {
    NotifyWatermarks watermarks(long userId);

    void saveWatermarks(long userId, NotifyWatermarks wm);

    boolean baselineReady(long userId);

    void setBaselineReady(long userId, boolean ready);

    /** 清该用户的基线+水位。 */
    void clearBaseline(long userId);
}
