/*
 * Implements WatermarkStore on one private SharedPreferences file. Each user's baseline flag and
 * two watermark longs are keyed by a fixed prefix plus the user id; for example, user 42 gives
 * baseline_ready_42, after_msg_42 and after_freq_42. The same file also holds two global longs, a
 * polling interval override and the running user id, and both read as 0 when unset. Every write
 * uses apply, so disk writes are asynchronous while later reads through the same SharedPreferences
 * see the new values.
 */
package cn.solrara.cloud.notify;

import android.content.Context;
import android.content.SharedPreferences;
import kotlin.jvm.internal.Intrinsics;

/**
 * 基于 SharedPreferences 的按账号水位存储。
 */
public final class NotifyPrefsStore implements WatermarkStore {
  @Deprecated
  public static final String PREFS = "yuan_tou_local_notify";

  @Deprecated
  public static final String KEY_INTERVAL_OVERRIDE = "interval_override_ms";

  @Deprecated
  public static final String KEY_RUNNING_USER = "running_user_id";

  private static final NotifyStoreCompanion Companion = new NotifyStoreCompanion(null);

  private final SharedPreferences prefs;

  public NotifyPrefsStore(Context context) {
    super();
    Intrinsics.checkNotNullParameter(context, "context");
    // MODE_PRIVATE restricts the file to this app.
    SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    Intrinsics.checkNotNullExpressionValue(sp, "getSharedPreferences(...)");
    this.prefs = sp;
  }

  private final String keyBaseline(long userId) {
    return ("baseline_ready_" + userId);
  }

  private final String keyFriendRequest(long userId) {
    return ("after_freq_" + userId);
  }

  private final String keyMessage(long userId) {
    return ("after_msg_" + userId);
  }

  @Override
  public boolean baselineReady(long userId) {
    return prefs.getBoolean(keyBaseline(userId), false);
  }

  @Override
  public void clearBaseline(long userId) {
    // Removes all three of the user's keys in one edit, so a later watermarks call reads 0 for
    // both ids and baselineReady reads false.
    this.prefs.edit().remove(keyBaseline(userId)).remove(keyMessage(userId)).remove(keyFriendRequest(userId)).apply();
  }

  /**
   * 轮询间隔 override（毫秒），未设置时为 0。
   */
  public final long getIntervalOverrideMs() {
    return prefs.getLong(KEY_INTERVAL_OVERRIDE, 0L);
  }

  /** 运行中账号 id（未设置时为 0）。 */
  public final long getRunningUserId() {
    return prefs.getLong(KEY_RUNNING_USER, 0L);
  }

  @Override
  public void saveWatermarks(long userId, NotifyWatermarks value) {
    Intrinsics.checkNotNullParameter(value, "value");
    this.prefs.edit().putLong(keyMessage(userId), value.getAfterMessageId()).putLong(keyFriendRequest(userId), value.getAfterFriendRequestId()).apply();
  }

  @Override
  public void setBaselineReady(long userId, boolean ready) {
    this.prefs.edit().putBoolean(keyBaseline(userId), ready).apply();
  }

  /** 设置轮询间隔 override（见 {@link #getIntervalOverrideMs}）。 */
  public final void setIntervalOverrideMs(long value) {
    this.prefs.edit().putLong(KEY_INTERVAL_OVERRIDE, value).apply();
  }

  public final void setRunningUserId(long userId) {
    this.prefs.edit().putLong(KEY_RUNNING_USER, userId).apply();
  }

  @Override
  public NotifyWatermarks watermarks(long userId) {
    // Missing keys read as 0, which is the watermark a user has before any baseline is built.
    return new NotifyWatermarks(prefs.getLong(keyMessage(userId), 0L), prefs.getLong(keyFriendRequest(userId), 0L));
  }
}
