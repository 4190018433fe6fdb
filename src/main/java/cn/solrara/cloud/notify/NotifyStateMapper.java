/*
 * Converts a SessionState into a NotifyState without side effects: LoggedIn becomes Proceed with
 * its user id, LoggedOutState becomes StoppedState, and UnknownState becomes IdleState.
 */
package cn.solrara.cloud.notify;

import cn.solrara.cloud.session.LoggedIn;
import cn.solrara.cloud.session.LoggedOutState;
import cn.solrara.cloud.session.SessionState;
import cn.solrara.cloud.session.UnknownState;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

/**
 * 会话状态 → 本地通知门控状态的纯映射（无副作用）。
 */
public final class NotifyStateMapper {
  public static final NotifyStateMapper INSTANCE = new NotifyStateMapper();

  private NotifyStateMapper() {
  }

  /** 会话状态→门控状态。 */
  public final NotifyState of(SessionState state) {
    Intrinsics.checkNotNullParameter(state, "state");
    if (state instanceof LoggedIn) {
      return new Proceed(((LoggedIn)state).getUserId());
    }
    if (state.equals(LoggedOutState.INSTANCE)) return StoppedState.INSTANCE;
    if (state.equals(UnknownState.INSTANCE)) return IdleState.INSTANCE;
    // Any other SessionState subtype throws NoWhenBranchMatchedException instead of falling back
    // to a default state.
    throw new NoWhenBranchMatchedException();
  }
}
