/*
 * Kinds of notification event; getEntries exposes the values() list, which is built once when the
 * enum class initializes.
 */
package cn.solrara.cloud.notify;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 通知事件类型。
 */
public enum NotifyKind {
    MESSAGE,
    FRIEND_REQUEST;

    private static final EnumEntries $ENTRIES;

    static {
        $ENTRIES = EnumEntriesKt.enumEntries(values());
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
