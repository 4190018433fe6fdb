/*
 * Runs a foreground service that polls the inbox on a private HandlerThread and turns newly seen
 * private messages and friend requests into system notifications. onCreate builds the prefs store
 * and the handler. onStartCommand promotes the service to the foreground and posts the poll
 * runnable. Each run calls tick, whose returned delay either reschedules the chain or, when
 * negative, ends it. tick resolves the user state, resets the stored baseline on an account
 * change, fetches past the stored message watermark and hands the snapshot to NotificationPlanner.
 * Fetch errors and state-lookup errors share one failure counter that drives an exponential
 * backoff, and only a successful fetch resets it.
 */
package cn.solrara.cloud.notify

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import compat.ForegroundNotifier
import cn.solrara.cloud.push.ForegroundTracker
import cn.solrara.cloud.push.PushNotifications

/**
 * 本地轮询通知服务：前台服务 + 1 条常驻通知，定时轮询 → 增量推进（消息 after_id 水位）
 * → 对新增项逐条发系统通知（同 tag 替换）。
 * 登录态失效(401/403)或通知权限被关时自停；网络异常指数退避，不停服。
 */
class LocalNotifyService : Service() {

    companion object {
        private const val TAG = "LocalNotifyService"
        private const val THREAD_NAME = "local-notify"
        /**
         * This is the floor for clamped poll intervals and also the base of the backoff, so it is
         * the first retry delay.
         */
        const val MIN_INTERVAL_MS = 2_000L
        const val DEFAULT_INTERVAL_MS = 5_000L
        /**
         * This is the cap both for clamped intervals and for backoff delays.
         */
        const val MAX_INTERVAL_MS = 60_000L
        /** 停服信令：网络异常不返此值，仅登录态已失效(401/403)与通知权限被关时返回 */
        const val STOP = -1L
    }

    private lateinit var store: NotifyPrefsStore
    private lateinit var thread: HandlerThread
    lateinit var handler: Handler

    /**
     * This holds the account last accepted by tick and picks which watermarks are read.
     * clearCurrentAccountBaseline resets it to zero.
     */
    private var userId: Long = 0L
    /**
     * This is the delay after a successful poll. It comes from the local override at start, or
     * from the server's suggestion when no override is set, and is clamped in both cases.
     */
    @JvmField var intervalMs: Long = DEFAULT_INTERVAL_MS
    private var consecutiveFailures: Int = 0     // 连续轮询失败次数：0=正常，>0=退避中
    private val poller = InboxPoller()

    /** 轮询链：在 HandlerThread 上执行单次轮询，按返回的延迟自调度 */
    private val poll = object : Runnable {
        override fun run() {
            val nextDelay = tick()
            // A negative delay means STOP, so the runnable is not reposted and the chain ends
            // here.
            if (nextDelay < 0) {
                stopSelf()
            } else {
                handler.postDelayed(this, nextDelay)
            }
        }
    }

    /** 单次轮询；返回 ≥0 为下一拍延迟(ms) | STOP=停服信令(已 stopSelf)。网络异常退避重试（不停服），仅登录失效/权限关停 */
    fun tick(): Long {
        // 通知权限运行中被关闭 → 立即自停，不空跑
        if (!PushNotifications.areNotificationsEnabled(this)) {
            Log.i(TAG, "通知权限未开启：停止服务（交由权限引导页处理）")
            stopSelf()
            return STOP
        }

        // There are three outcomes: Proceed polls, StoppedState stops the service, and any other
        // state counts as a failure and backs off.
        return when (val state = NotifyStateMapper.INSTANCE.of(poller.currentUserState())) {
            is Proceed -> {
                // 账号变化时重建基线，防切号串基线
                if (state.userId != store.runningUserId) {
                    Log.i(TAG, "当前账号 ${state.userId}（上次运行 ${store.runningUserId}）：重建增量基线")
                    store.clearBaseline(state.userId)
                    store.runningUserId = state.userId
                }
                userId = state.userId

                // The fetch resumes after the stored message id for the current account.
                val afterId = store.watermarks(userId).afterMessageId
                val snapshot = poller.fetch(afterId)
                if (!snapshot.ok) {
                    // 登录态失效：自清基线并停服
                    if (snapshot.unauthorized) {
                        Log.i(TAG, "轮询返回 ${snapshot.code}（登录态已失效）：停止服务")
                        clearCurrentAccountBaseline()
                        stopSelf()
                        return STOP
                    }
                    // 其它失败（网络异常/5xx）：指数退避重试，维持服务（不停服；恢复后悄悄继续）
                    consecutiveFailures += 1
                    // For example, on the third failure the shift is 2 and 2000 shl 2 gives 8000
                    // ms.
                    val backoff = backoffDelay(consecutiveFailures)
                    Log.w(TAG, "轮询失败(code=${snapshot.code}) 第 $consecutiveFailures 次：退避 ${backoff}ms")
                    return backoff
                }
                // Any success clears the backoff, so the next failure starts again at 2 s.
                consecutiveFailures = 0

                // 动态节奏：采用服务端建议的轮询间隔（限幅）；本机间隔覆盖（>0）优先
                if (store.intervalOverrideMs <= 0) snapshot.notifyPollMs?.let { intervalMs = clampInterval(it.toLong()) }

                // 增量甄别 + 推系统通知
                when (val result = NotificationPlanner.INSTANCE.plan(store, userId, snapshot)) {
                    is Bootstrap -> Log.i(TAG, "已建立增量基线 after_id=${result.watermarks.afterMessageId}（不补发历史）")
                    is Delta -> {
                        // Each item is posted under its own tag, so a later item with the same tag
                        // replaces the earlier notification.
                        result.items.forEach { item ->
                            // 前台不弹系统通知：只记日志
                            if (ForegroundTracker.isForeground()) {
                                Log.i(TAG, "前台收到新${item.kind}：仅应用内提示，不弹系统通知")
                            } else {
                                // This when covers every NotifyKind, so a new kind needs a channel
                                // added here or it will not compile.
                                val channel = when (item.kind) {
                                    NotifyKind.MESSAGE -> "private_message"
                                    NotifyKind.FRIEND_REQUEST -> "friend_request"
                                }
                                PushNotifications.post(this, item.tag, PushNotifications.buildInboxNotification(this, channel, item.tag, item.title, item.body, "/console?view=messages"))
                            }
                        }
                        if (result.items.isNotEmpty()) Log.i(TAG, "本轮新增 ${result.items.size} 条提醒（私聊/好友申请） after_id=${result.watermarks.afterMessageId}")
                    }
                }
                // This is the normal cadence, which may have just been updated from the server's
                // suggestion.
                intervalMs
            }
            // 登录态已失效：清当前账号基线并停服
            is StoppedState -> {
                Log.i(TAG, "登录态已失效(401/403)：停止服务")
                clearCurrentAccountBaseline()
                stopSelf()
                STOP
            }
            // IdleState：网络/未知异常（非登出）：指数退避重试，维持服务（不停服；恢复后悄悄继续）
            else -> {
                consecutiveFailures += 1
                val backoff = backoffDelay(consecutiveFailures)
                Log.w(TAG, "登录态查询失败(网络异常，非退出) 第 $consecutiveFailures 次：退避 ${backoff}ms，服务保持运行")
                backoff
            }
        }
    }

    /**
     * 指数退避（网络异常用）：base × 2^(失败次数-1)，封顶 MAX_INTERVAL_MS
     * 2s→4s→8s→16s→32s→60s（封顶）。位移上限 6，2^6×2s=128s 先封顶则饱和为 60s
     */
    private fun backoffDelay(failures: Int): Long {
        // Capping the shift keeps the result bounded for any failure count. For example, failure 6
        // gives 2000 shl 5 = 64000, which is then cut to 60000.
        val shift = (failures - 1).coerceAtMost(6)
        val delay = MIN_INTERVAL_MS shl shift
        return if (delay > MAX_INTERVAL_MS) MAX_INTERVAL_MS else delay
    }

    /**
     * 清当前账号基线（停服时调）。按 [NotifyPrefsStore.runningUserId] 调 [NotifyPrefsStore.clearBaseline]，
     * 再将 runningUserId 与 userId 归零
     */
    private fun clearCurrentAccountBaseline() {
        val account = store.runningUserId
        // A zero account means none was recorded, so no baseline is cleared.
        if (account > 0) store.clearBaseline(account)
        store.runningUserId = 0L
        userId = 0L
    }

    /**
     * For example, a server suggestion of 500 becomes 2000 and 90000 becomes 60000.
     */
    private fun clampInterval(value: Long): Long = when {
        value < MIN_INTERVAL_MS -> MIN_INTERVAL_MS
        value > MAX_INTERVAL_MS -> MAX_INTERVAL_MS
        else -> value
    }

    override fun onCreate() {
        super.onCreate()
        store = NotifyPrefsStore(this)
        PushNotifications.ensureChannels(this)  // 启动前台服务前确保通知渠道已创建
        thread = HandlerThread(THREAD_NAME).also { it.start() }
        // The handler is bound to the background looper, so tick and its fetch run off the main
        // thread.
        handler = Handler(thread.looper)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = PushNotifications.buildServiceNotification(this)
        // API 34 and later delegate to ForegroundNotifier, while older releases call
        // startForeground directly with the same notification id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundNotifier.start(this, notification)   // 前台服务通知（SPECIAL_USE）
        } else {
            startForeground(ForegroundNotifier.NOTIFICATION_ID, notification)
        }
        // 本机间隔覆盖（>0 时生效）
        store.intervalOverrideMs.takeIf { it > 0 }?.let { intervalMs = clampInterval(it) }
        Log.i(TAG, "服务已启动：interval=${intervalMs}ms userId=$userId")
        // Drops any queued run first, so a repeated start command (including a START_STICKY
        // restart) never leaves two polling chains. Done on the handler thread, after a running
        // poll has reposted itself.
        handler.post { handler.removeCallbacks(poll); handler.post(poll) }   // 首拍立即执行，之后动态间隔自调度
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again, possibly with a null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removing all callbacks first keeps the poll chain from reposting while the looper
        // drains.
        handler.removeCallbacksAndMessages(null)
        // quitSafely()：让已入队任务完成再退出
        thread.quitSafely()
        Log.i(TAG, "服务已停止")
        super.onDestroy()
    }
}
