/*
 * Starts and stops LocalNotifyService from two inputs: session changes through onAuthState and
 * notification permission changes through onNotificationPermissionChanged. The volatile loggedIn
 * flag is the state shared between them, so a permission grant starts the service only after a
 * LoggedIn event has been seen. Every start re-checks that notifications are enabled. On logout,
 * the running account's baseline and watermarks are cleared in NotifyPrefsStore before the service
 * is stopped.
 */
package cn.solrara.cloud.notify;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import androidx.core.content.ContextCompat;
import cn.solrara.cloud.push.PushNotifications;
import cn.solrara.cloud.session.LoggedIn;
import cn.solrara.cloud.session.LoggedOutState;
import cn.solrara.cloud.session.SessionState;
import cn.solrara.cloud.session.UnknownState;
import kotlin.jvm.internal.Intrinsics;

/**
 * 后台保活通知服务的生命周期/门控中枢：只在"登录且通知授权开启"时启动 Service。
 */
public final class LocalNotifyController {
  @Deprecated
  public static final String TAG = "LocalNotifyController";

  private static final LocalNotifyControllerCompanion Companion = new LocalNotifyControllerCompanion(null);

  private final Context context;
  private final NotifyPrefsStore store;

  /**
   * Written by onAuthState and read by onNotificationPermissionChanged; volatile so a write on one
   * thread is visible to a call on another.
   */
  private volatile boolean loggedIn;
  public LocalNotifyController(Context context) {
    super();
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
    this.store = new NotifyPrefsStore(context);
  }

  /** 按认证状态分派：登录则尝试启动服务，注销则清基线并停止服务。 */
  public final void onAuthState(SessionState state) {
    Intrinsics.checkNotNullParameter(state, "state");
    if (state instanceof LoggedIn) {
      loggedIn = true;
      startIfAllowed();
    } else if (state.equals(LoggedOutState.INSTANCE)) {
      // Cleared first so that a later permission grant cannot start the service for a logged-out
      // session.
      loggedIn = false;
      // 注销：清运行中账号的通知基线（下次登录重建）
      clearBaselineOfRunningAccount();
      stop();
    } else if (state.equals(UnknownState.INSTANCE)) {
      // 未知状态：不做处理
    }
  }

  /** 通知权限开启时启动服务。 */
  private final void startIfAllowed() {
    PushNotifications n = PushNotifications.INSTANCE;
    if (!n.areNotificationsEnabled(context)) {
      Log.i(
          TAG, "\u901a\u77e5\u6743\u9650\u672a\u5f00\u542f\uff1a\u4e0d\u542f\u52a8\u540e\u53f0\u4fdd\u6d3b\u901a\u77e5\u670d\u52a1\uff08\u6cbf\u7528\u6743\u9650\u5f15\u5bfc\uff09");
      return;
    }
    Intent intent = new Intent(context, LocalNotifyService.class);
    try {
      // Any failure to start is caught and logged by class name only, so callers of onAuthState
      // never see it.
      ContextCompat.startForegroundService(context, intent);
    } catch (Throwable e) {
      Log.w(TAG, "\u542f\u52a8\u540e\u53f0\u4fdd\u6d3b\u901a\u77e5\u670d\u52a1\u5931\u8d25\uff1a".concat(e.getClass().getSimpleName()));
    }
  }

  private final void stop() {
    try {
      context.stopService(new Intent(context, LocalNotifyService.class));
    } catch (Throwable e) {
      Log.w(TAG, "\u505c\u6b62\u540e\u53f0\u4fdd\u6d3b\u901a\u77e5\u670d\u52a1\u5931\u8d25\uff1a".concat(e.getClass().getSimpleName()));
    }
  }

  /** 通知权限变化回调：关闭则停止服务，开启且已登录则尝试启动。 */
  public final void onNotificationPermissionChanged(boolean currentlyEnabled) {
    // Disabling stops the service whatever the login state.
    if (!currentlyEnabled) {
      stop();
      return;
    }
    // 未登录时不启动
    if (this.loggedIn) {
      startIfAllowed();
    }
  }

  /** 清掉运行中账号的基线+水位。 */
  private final void clearBaselineOfRunningAccount() {
    long uid = store.getRunningUserId();
    // Zero means no running account was recorded, so nothing is cleared; after clearing, the
    // running id is reset to 0, so a repeated logout does nothing.
    if (uid > 0L) {
      store.clearBaseline(uid);
      store.setRunningUserId(0L);
      Log.i(TAG, ("\u5df2\u6e05\u9664\u8d26\u53f7 " + uid + " \u7684\u901a\u77e5\u57fa\u7ebf\uff08\u4e0b\u6b21\u767b\u5f55\u91cd\u65b0\u5efa\u57fa\u7ebf\uff09"));
    }
  }
}
