/*
 * Base of the gate states; subclasses pass null to the marker constructor.
 */
package cn.solrara.cloud.notify;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** 后台保活通知服务的门控状态。 */
public abstract class NotifyState {
  private NotifyState() {
  }

  public NotifyState(DefaultConstructorMarker marker) {
    this();
  }
}
