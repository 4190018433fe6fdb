/*
 * Runs one planning round for a user against a WatermarkStore. Before the baseline exists, it
 * records the snapshot's watermarks and returns a Bootstrap that carries only those watermarks.
 * Afterwards, it asks NotifyPlanner for new items and persists the advanced watermarks before
 * returning them as a Delta.
 */
package cn.solrara.cloud.notify;

import java.util.List;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * 通知计划编排入口：未建基线时建基线，已建基线时做差量判定与水位推进。
 */
public final class NotificationPlanner {
    public static final NotificationPlanner INSTANCE = new NotificationPlanner();

    private NotificationPlanner() {}

    /** 基线未建：以本轮 snapshot 建基线、保存水位并标记基线完成；否则计划通知并保存推进后的水位。 */
    public final PlanResult plan(WatermarkStore store, long userId, InboxSnapshot snapshot) {
        Intrinsics.checkNotNullParameter(store, "store");
        Intrinsics.checkNotNullParameter(snapshot, "snapshot");
        NotifyWatermarks wm = store.watermarks(userId);
        if (!store.baselineReady(userId)) {
            NotifyWatermarks built = NotifyPlanner.INSTANCE.baseline(snapshot, wm);
            store.saveWatermarks(userId, built);
            // Set only after the watermarks are saved, so an exception from saveWatermarks leaves
            // the baseline unbuilt and the next round retries it.
            store.setBaselineReady(userId, true);
            return new Bootstrap(built);
        }
        Pair p = NotifyPlanner.INSTANCE.plan(wm, snapshot);
        List items = (List) p.getFirst();
        NotifyWatermarks updated = (NotifyWatermarks) p.getSecond();
        store.saveWatermarks(userId, updated);
        return new Delta(items, updated);
    }
}
