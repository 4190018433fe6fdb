/*
 * Singleton gate state that NotifyStateMapper returns for UnknownState sessions.
 */
package cn.solrara.cloud.notify;

/** 会话状态未知时的门控状态。 */
public final class IdleState extends NotifyState {
  public static final IdleState INSTANCE = new IdleState();

  private IdleState() {
    super(null);
  }
}
