package cn.solrara.cloud.notify

// 带新增通知与新水位的规划结果。
data class Delta(val items: List<NotifyItem>, val watermarks: NotifyWatermarks) : PlanResult(null)
