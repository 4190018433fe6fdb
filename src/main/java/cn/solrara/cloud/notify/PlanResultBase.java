package cn.solrara.cloud.notify;

/** 计划结果：BaselineResult（首次建基线） | PlannedResult（已建基线，承载 items+推进后水位）。 */
public abstract class PlanResultBase {
  /**
   * Subclasses go through the marker constructor, which ignores its argument.
   */
  private PlanResultBase() {
  }

  public PlanResultBase(Z0.c_2 marker) {
    this();
  }
}
