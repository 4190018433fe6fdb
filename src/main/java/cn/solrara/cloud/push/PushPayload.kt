package cn.solrara.cloud.push

/** 推送通知点击时携带的数据：要打开的地址。 */
data class PushPayload(val url: String)
