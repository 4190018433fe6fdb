package cn.solrara.cloud

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import android.webkit.WebView
import cn.solrara.cloud.notify.LocalNotifyService
import cn.solrara.cloud.notify.NotifyPrefsStore
import cn.solrara.cloud.push.PushManager
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPausedMessageQueue

@RunWith(RobolectricTestRunner::class)
class LocalNotifyJobsTest {
    @get:Rule val rule = ServiceRule()
    private val app = RuntimeEnvironment.getApplication() as App
    private val store = NotifyPrefsStore(app)
    private val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private var controller: ServiceController<LocalNotifyService>? = null

    @Before fun allow() = shadowOf(app).grantPermissions(POST_NOTIFICATIONS)

    @After fun end() { controller?.destroy() }

    /** Logs [userId] in and runs the service's first round. */
    private fun startService(userId: Long): LocalNotifyService {
        rule.login(userId)
        controller = Robolectric.buildService(LocalNotifyService::class.java).create().startCommand(0, 1)
        return controller!!.get().also { shadowOf(it.handler.looper).idle() }
    }

    private fun LocalNotifyService.nextDelay() =
        shadowOf(handler.looper).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()

    /** Runs the next scheduled round and returns the delay it schedules. */
    private fun LocalNotifyService.step(): Long {
        shadowOf(handler.looper).idleFor(Duration.ofMillis(nextDelay()))
        return nextDelay()
    }

    private fun inbox() = nm.allNotifications.filter { it.channelId != "local_notify_service" }

    private fun assertPosted(tag: String, channel: String, title: String, body: String) {
        val n = nm.getNotification(tag, 1)
        assertEquals(channel, n.channelId)
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    private fun awaitStarted() =
        (1..200).firstNotNullOfOrNull { shadowOf(app).nextStartedService ?: null.also { Thread.sleep(50) } }

    @Test fun gateFollowsLoginAndPermission() {
        val pm = PushManager.get(app)
        startService(7)
        pm.start()
        assertEquals(LocalNotifyService::class.java.name, awaitStarted()?.component?.className)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        pm.onNotificationPermissionChanged(false)
        assertEquals(LocalNotifyService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        pm.onNotificationPermissionChanged(true)
        assertEquals(LocalNotifyService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        assertTrue(store.baselineReady(7))
        assertTrue(pm.stop())
        assertEquals(LocalNotifyService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        assertFalse(store.baselineReady(7))
        assertEquals(0L, store.runningUserId)
        pm.onNotificationPermissionChanged(true)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun firstRoundBaselinesThenNewItemsPostOnTheirChannels() {
        rule.service.sendMessage(7, "Old", "")
        rule.service.setNotifyPollMs(3_000)
        val svc = startService(7)
        assertTrue(inbox().isEmpty())
        assertEquals(3_000L, svc.nextDelay())
        rule.service.sendMessage(7, "Alice", "图片")
        rule.service.sendFriendRequest(7, "Bob")
        rule.service.answerFriendRequest(rule.service.sendFriendRequest(7, "Ann"), true)
        svc.step()
        assertPosted("msg-2", "private_message", "Alice", "发来一张图片")
        assertPosted("freq-1", "friend_request", "新好友申请", "Bob 请求加你为好友")
        assertEquals(2, inbox().size)
    }

    @Test fun tapOpensInboxAndNothingPostsWhileInForeground() {
        val svc = startService(7)
        rule.service.sendMessage(7, "Alice", "")
        svc.step()
        val tap = shadowOf(nm.getNotification("msg-1", 1).contentIntent).savedIntent
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        val web = activity.get().findViewById<WebView>(R.id.webView)
        assertEquals("https://app.service.example/console?view=messages", shadowOf(web).lastLoadedUrl)
        rule.service.sendMessage(7, "Bob", "")
        svc.step()
        assertNull(nm.getNotification("msg-2", 1))
        activity.pause().stop().destroy()
        rule.service.sendMessage(7, "Eve", "")
        svc.step()
        assertNotNull(nm.getNotification("msg-3", 1))
    }

    @Test fun outageBacksOffKeepsRunningAndRecovers() {
        rule.service.setNotifyPollMs(120_000)
        val svc = startService(7)
        assertEquals(60_000L, svc.nextDelay())
        rule.service.stop()
        assertEquals(listOf(2_000L, 4_000, 8_000, 16_000, 32_000, 60_000, 60_000), (1..7).map { svc.step() })
        assertFalse(shadowOf(svc).isStoppedBySelf)
        rule.service.start()
        assertEquals(60_000L, svc.step())
        rule.service.stop()
        assertEquals(2_000L, svc.step())
    }

    @Test fun startCommandDuringARoundKeepsOnePollingChain() {
        val svc = startService(7)
        val poll = LocalNotifyService::class.java.getDeclaredField("poll").apply { isAccessible = true }.get(svc) as Runnable
        val round = synchronized(rule.service) { // the service answers only after the start command
            val round = thread { shadowOf(svc.handler.looper).idleFor(Duration.ofMillis(svc.nextDelay())) }
            rule.await("round running") { !svc.handler.hasCallbacks(poll) }
            controller!!.startCommand(0, 2)
            round
        }
        round.join()
        shadowOf(svc.handler.looper).idle()
        assertEquals(1, (shadowOf(svc.handler.looper.queue) as ShadowPausedMessageQueue).internalGetSize())
    }

    @Test fun sessionEndStopsServiceAndClearsBaseline() {
        rule.service.setNotifyPollMs(500)
        val svc = startService(7)
        assertEquals(2_000L, svc.nextDelay())
        rule.service.logout(7)
        svc.step()
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertFalse(store.baselineReady(7))
        assertEquals(0L, store.runningUserId)
    }

    @Test fun anotherAccountRebuildsItsBaseline() {
        val svc = startService(8)
        rule.login(7)
        svc.step()
        rule.service.sendMessage(8, "Carol", "")
        rule.login(8)
        svc.step()
        assertTrue(inbox().isEmpty())
        assertEquals(8L, store.runningUserId)
        rule.service.sendMessage(8, "Dan", "名片")
        svc.step()
        assertPosted("msg-2", "private_message", "Dan", "发来一张名片")
    }
}
