/*
 * Checks how NotificationPlanner turns an inbox snapshot into either a Bootstrap, which only
 * records watermarks for an account whose baseline is not ready, or a Delta of items newer than
 * the stored watermarks. It also checks how NotifyPrefsStore keeps watermarks and baseline flags
 * apart per account id.
 */
package cn.solrara.cloud

import cn.solrara.cloud.notify.Bootstrap
import cn.solrara.cloud.notify.Delta
import cn.solrara.cloud.notify.FriendRequestItem
import cn.solrara.cloud.notify.InboxMessage
import cn.solrara.cloud.notify.InboxSnapshot
import cn.solrara.cloud.notify.NotificationPlanner
import cn.solrara.cloud.notify.NotifyPrefsStore
import cn.solrara.cloud.notify.NotifyWatermarks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotifyPlannerRulesTest {
    private val store = NotifyPrefsStore(RuntimeEnvironment.getApplication())
    private val planner = NotificationPlanner.INSTANCE

    @Test fun deltaNotifiesOnlyNewPendingItemsAndAdvancesMarks() {
        store.saveWatermarks(1, NotifyWatermarks(10, 5))
        store.setBaselineReady(1, true)
        val snapshot = InboxSnapshot(
            200, 50,
            listOf(InboxMessage(15, " ", "图片"), InboxMessage(10, "Old", ""), InboxMessage(12, "Amy", "语音")),
            listOf(FriendRequestItem(5, "Old", true), FriendRequestItem(9, "Ned", false), FriendRequestItem(7, "", true)),
        )
        // The marks are (10, 5). Messages 12 and 15 pass and 10 does not. Requests 7 and 9 are
        // both newer, but only 7 has the flag set, so 9 gives no item. Items come ordered by id,
        // and a blank sender name shows as 好友.
        val delta = planner.plan(store, 1, snapshot) as Delta
        assertEquals(
            listOf("msg-12 Amy 发来一条消息", "msg-15 好友 发来一张图片", "freq-7 新好友申请 好友 请求加你为好友"),
            delta.items.map { "${it.tag} ${it.title} ${it.body}" },
        )
        // Both marks move to the highest id seen, 15 and 9, even for request 9, which raised no
        // notification. The message mark is 15, not the snapshot's second value of 50.
        assertEquals(NotifyWatermarks(15, 9), store.watermarks(1))
        val empty = planner.plan(store, 1, InboxSnapshot(200)) as Delta
        // A snapshot with no items yields an empty Delta and leaves the marks where they were.
        assertTrue(empty.items.isEmpty())
        assertEquals(NotifyWatermarks(15, 9), store.watermarks(1))
    }

    @Test fun firstRoundBaselinesPerAccountAndClearingRebuildsIt() {
        store.saveWatermarks(2, NotifyWatermarks(3, 3))
        store.setBaselineReady(2, true)
        val snapshot = InboxSnapshot(200, 20, listOf(InboxMessage(12, "Amy", "")), listOf(FriendRequestItem(6, "Ned", true)))
        // For an account without a ready baseline, the message mark comes from the snapshot's
        // second value, 20, not from message 12. The request mark is the highest request id, 6,
        // and account 2's state is untouched.
        assertEquals(NotifyWatermarks(20, 6), (planner.plan(store, 1, snapshot) as Bootstrap).watermarks)
        assertTrue(store.baselineReady(1))
        assertEquals(NotifyWatermarks(20, 6), store.watermarks(1))
        assertEquals(NotifyWatermarks(3, 3), store.watermarks(2))
        store.clearBaseline(1)
        assertFalse(store.baselineReady(1))
        // Clearing resets this account to not ready with zero marks, so the next plan bootstraps
        // again.
        assertEquals(NotifyWatermarks(0, 0), store.watermarks(1))
        assertTrue(store.baselineReady(2))
        assertTrue(planner.plan(store, 1, snapshot) is Bootstrap)
    }
}
