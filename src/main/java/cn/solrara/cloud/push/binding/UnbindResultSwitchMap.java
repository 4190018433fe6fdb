/*
 * Maps each UnbindResult ordinal to case 1, 2 or 3 for UnbindAttemptTask's switch. Any constant
 * not set here stays 0 and lands in the default branch. The NoSuchFieldError catches let the class
 * load even if a constant is absent.
 */
package cn.solrara.cloud.push.binding;

public abstract class UnbindResultSwitchMap {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[UnbindResult.values().length];
        try {
            mapping[UnbindResult.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[UnbindResult.RETRY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[UnbindResult.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
