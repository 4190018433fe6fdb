package cn.solrara.cloud.notify

/**
 * Holds one poll's status code and parsed results; code 0 from a failed poll is neither ok nor
 * unauthorized.
 */
data class InboxSnapshot(
    val code: Int,
    val latestMessageId: Long = 0L,
    val messages: List<InboxMessage> = emptyList(),
    val friendRequests: List<FriendRequestItem> = emptyList(),
    val notifyPollMs: Long? = null,
) {
    val ok: Boolean get() = code in 200..299
    val unauthorized: Boolean get() = code == 401 || code == 403
}
