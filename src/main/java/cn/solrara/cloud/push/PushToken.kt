package cn.solrara.cloud.push

/** 推送通道下发的设备 token；provider 为通道名。 */
data class PushToken(val provider: String, val token: String)
