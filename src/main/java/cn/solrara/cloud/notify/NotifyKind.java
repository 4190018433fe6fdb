package cn.solrara.cloud.notify;

/**
 * 通知事件类型。
 */
public enum NotifyKind {
    MESSAGE,
    FRIEND_REQUEST;

    /**
     * The constants in declaration order, built once when the class loads.
     */
    private static final S0.a_2 $ENTRIES;

    static {
        $ENTRIES = new S0.b_2(values());
    }

    public static S0.a_2 getEntries() {
        return $ENTRIES;
    }
}
