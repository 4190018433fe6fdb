package cn.solrara.cloud.push.binding;

public abstract class WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Maps enum ordinals to switch cases 1 to 3; a constant that cannot be resolved leaves its
        // slot at 0, which falls to the default case.
        int[] mapping = new int[PushResult.values().length];
        try {
            mapping[PushResult.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[PushResult.RETRY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[PushResult.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
