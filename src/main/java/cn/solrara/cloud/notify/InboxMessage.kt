/*
 * Plain message record; InboxPoller only builds ones whose id is positive.
 */
package cn.solrara.cloud.notify

// 一条收件箱消息事件。
data class InboxMessage(val id: Long, val peerNick: String, val typeText: String) {
    override fun toString() = "InboxMessage(id=$id, peerNick=$peerNick, typeText=$typeText)"
}
