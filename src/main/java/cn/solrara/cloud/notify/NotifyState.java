package cn.solrara.cloud.notify;

/** 后台保活通知服务的门控状态。 */
public abstract class NotifyState {
  /**
   * Subclasses go through the marker constructor, which ignores its argument.
   */
  private NotifyState() {
  }

  public NotifyState(Z0.c_2 marker) {
    this();
  }
}
