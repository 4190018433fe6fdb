/*
 * Maps each NotifyKind ordinal to a branch number, FRIEND_REQUEST to 1 and MESSAGE to 2; an entry
 * whose lookup throws NoSuchFieldError stays 0.
 */
package cn.solrara.cloud.notify;

// NotifyKind 的 when 分支映射
public abstract class NotifyKindSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[NotifyKind.values().length];
        try {
            mapping[NotifyKind.FRIEND_REQUEST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[NotifyKind.MESSAGE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $EnumSwitchMapping$0 = mapping;
    }
}
