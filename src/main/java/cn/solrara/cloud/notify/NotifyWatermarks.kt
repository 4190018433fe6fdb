package cn.solrara.cloud.notify

/** 某账号的增量水位：消息与好友申请各自的 after_id */
data class NotifyWatermarks(
    val afterMessageId: Long = 0,
    val afterFriendRequestId: Long = 0,
)
