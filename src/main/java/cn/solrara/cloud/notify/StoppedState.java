/*
 * Singleton gate state that NotifyStateMapper returns after logout.
 */
package cn.solrara.cloud.notify;

/** 登出时的门控状态。 */
public final class StoppedState extends NotifyState {
  public static final StoppedState INSTANCE = new StoppedState();

  private StoppedState() {
    super(null);
  }
}
