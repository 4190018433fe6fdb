package cn.solrara.cloud.notify

/** 可以继续处理；携带当前用户的 [userId]。 */
data class Proceed(val userId: Long) : NotifyState(null)
