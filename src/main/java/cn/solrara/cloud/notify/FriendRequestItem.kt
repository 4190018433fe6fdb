package cn.solrara.cloud.notify

/** 好友申请条目：pending=是否待处理 */
data class FriendRequestItem(
    val id: Long,
    val peerNick: String,
    val pending: Boolean,
)
