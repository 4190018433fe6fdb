package cn.solrara.cloud.notify;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** 计划结果：Bootstrap（首次建基线） | Delta（已建基线，承载 items+推进后水位）。 */
public abstract class PlanResult {
  /**
   * Subclasses go through the marker constructor, which ignores its argument.
   */
  private PlanResult() {
  }

  public PlanResult(DefaultConstructorMarker marker) {
    this();
  }
}
