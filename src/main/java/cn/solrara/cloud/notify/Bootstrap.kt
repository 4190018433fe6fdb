package cn.solrara.cloud.notify

// 只携带水位、不含通知的规划结果。
data class Bootstrap(val watermarks: NotifyWatermarks) : PlanResult(null)
