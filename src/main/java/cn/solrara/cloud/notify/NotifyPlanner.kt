/*
 * Turns one inbox snapshot into notifications to show and the next watermarks. plan keeps messages
 * and pending friend requests above the previous watermarks, messages first, each group ordered by
 * its comparator; baseline only raises watermarks. Both take maxOf with prev, so watermarks never
 * decrease.
 */
package cn.solrara.cloud.notify

/**
 * 把一次拉取到的收件箱快照规划成应弹的通知，并算出新水位。
 *
 * 纯函数、与 HTTP/OS/存储全无关。
 */
internal object NotifyPlanner {

    //   只通知 id 高于已有水位的消息。
    //   只准 id 高于水位且仍 pending 的好友申请出通知。
    //   昵称为空白时回落为 [FALLBACK_NICK]。
    //   消息在前、好友申请在后。
    //   新水位取 prev 与本轮快照内最大 id 中的较大者（这里不计 latestMessageId）。
    fun plan(prev: NotifyWatermarks, snapshot: InboxSnapshot): Pair<List<NotifyItem>, NotifyWatermarks> {
        // Example: prev.afterMessageId 5 and message ids 4 and 7 give a single item tagged msg-7.
        val items = snapshot.messages
            .filter { it.id > prev.afterMessageId }
            .sortedWith(EventIdComparator())
            .map { m ->
                NotifyItem(
                    NotifyKind.MESSAGE,
                    "msg-${m.id}",
                    m.peerNick.ifBlank { FALLBACK_NICK },
                    messageBody(m.typeText),
                )
            } + snapshot.friendRequests
            .filter { it.id > prev.afterFriendRequestId && it.pending }
            .sortedWith(ItemIdComparator())
            .map { r ->
                NotifyItem(
                    NotifyKind.FRIEND_REQUEST,
                    "freq-${r.id}",
                    FRIEND_REQUEST_TITLE,
                    "${r.peerNick.ifBlank { FALLBACK_NICK }} 请求加你为好友",
                )
            }
        // Watermarks count every snapshot id, filtered or not: a rejected request 9 still moves
        // afterFriendRequestId to 9, and an empty list contributes 0.
        return Pair(
            items,
            NotifyWatermarks(
                afterMessageId = maxOf(
                    prev.afterMessageId,
                    snapshot.messages.maxOfOrNull { it.id } ?: 0L,
                ),
                afterFriendRequestId = maxOf(
                    prev.afterFriendRequestId,
                    snapshot.friendRequests.maxOfOrNull { it.id } ?: 0L,
                ),
            ),
        )
    }

    // 基线水位：取 prev、latestMessageId 与快照内最大 id 中的最大者，不产出通知。
    fun baseline(snapshot: InboxSnapshot, prev: NotifyWatermarks = NotifyWatermarks()): NotifyWatermarks =
        NotifyWatermarks(
            afterMessageId = maxOf(
                prev.afterMessageId,
                snapshot.latestMessageId,
                snapshot.messages.maxOfOrNull { it.id } ?: 0L,
            ),
            afterFriendRequestId = maxOf(
                prev.afterFriendRequestId,
                snapshot.friendRequests.maxOfOrNull { it.id } ?: 0L,
            ),
        )

    /**
     * Matches typeText exactly; any other text, empty included, gets the generic body.
     */
    private fun messageBody(typeText: String) = when (typeText) {
        "图片" -> "发来一张图片"
        "名片" -> "发来一张名片"
        else -> "发来一条消息"
    }

    private const val FRIEND_REQUEST_TITLE = "新好友申请"
    /**
     * Used when a nick is blank, including whitespace only, as message title or in the request
     * body.
     */
    private const val FALLBACK_NICK = "好友"
}
