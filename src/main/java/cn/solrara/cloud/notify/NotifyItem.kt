package cn.solrara.cloud.notify

/**
 * 即将弹出的一条通知。[tag] 形如 "msg-<id>"/"freq-<id>"。
 */
data class NotifyItem(
    val kind: NotifyKind,
    val tag: String,
    val title: String,
    val body: String,
)
