/*
 * Keeps this install's server-side push binding in line with the desired login, notification and
 * token inputs. Every input entry point stores its new value, increments generation and queues
 * reconcile on the scheduler. reconcile compares those inputs with store.boundUserId,
 * registeredToken and store.pendingUnbind and starts at most one register or unbind task, gated by
 * networkInFlight. Each task carries the generation it was started under and exits early if that
 * changed; its finally block releases networkInFlight and replays any reconcile deferred
 * meanwhile. Failures either queue a backoff retry through reconcile or set suppressedGeneration,
 * which stops network calls until the next generation bump; nothing happens before start.
 */
package cn.solrara.cloud.push.binding

import android.util.Log
import cn.solrara.cloud.push.PushToken
import cn.solrara.cloud.session.LoggedIn
import cn.solrara.cloud.session.LoggedOutState
import cn.solrara.cloud.session.SessionState
import cn.solrara.cloud.session.UnknownState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 推送绑定状态机。
 *
 * 核心模式：每次“期望状态”（登录 / 通知开关 / 换 token / 启动）变化都递增 generation 并调度 [reconcile]，
 * 用期望与已绑定状态算出下一步命令（注册或停用）。
 *
 * 并发与防乱序：
 *  - 状态变更与网络任务都投递到调用方传入的 [TaskScheduler]；
 *  - 异步任务带着入队时的 generation，执行时再次比对；
 *  - 同一时刻只允许一个网络任务在途（[networkInFlight]），其余请求记为待办，任务结束后再收敛。
 *
 * 停用先走登录态接口；登录态已失效（401/403）时回退到 device_secret 设备级解绑。
 */
class PushBindingStateMachine(
    @JvmField val api: BindingApi,
    @JvmField val store: PrefsBindingStore,
    @JvmField val scheduler: TaskScheduler,
    @JvmField val appVersion: String,
    /** 失败重试的退避毫秒序列，下标超出时取末项；可注入以便测试。 */
    private val backoffMs: LongArray = DEFAULT_BACKOFF_MS,
) {
    companion object {
        private const val TAG = "PushBindingSM"
        private const val MAX_REGISTER_ATTEMPTS = 4
        /**
         * With these defaults backoff(0) is 1000 ms, and any index from 6 up is clamped to 60000
         * ms.
         */
        @JvmField val DEFAULT_BACKOFF_MS = longArrayOf(1000, 2000, 4000, 8000, 16000, 32000, 60000)
    }

    // —— 期望输入（任意线程写，由 [reconcile] 消费）——
    @Volatile private var authKnown = false
    @Volatile private var desiredUserId: Long? = null
    @Volatile private var notificationEnabled = false
    @Volatile private var token: PushToken? = null

    /**
     * Incremented by every input change, stop and disableBlocking; queued tasks compare against it
     * to detect that they are stale.
     */
    @JvmField val generation = AtomicLong(0)
    @JvmField val networkInFlight = AtomicBoolean(false)
    /**
     * Set when reconcile or a start call finds a task in flight; drainPending consumes it once
     * that task ends.
     */
    @Volatile private var reconcilePending = false
    @Volatile @JvmField var started = false
    /**
     * Passed by reconcile to startRegister as the backoff index; raised after each retryable
     * failure and reset to 0 by bumpGeneration.
     */
    @Volatile @JvmField var registerAttempt = 0

    /** 最近一次注册成功所用的 Token。 */
    @Volatile @JvmField var registeredToken: String? = null

    /** 停用重试次数，决定退避时长；每次 generation 变化清零。 */
    @Volatile @JvmField var unbindAttempt = 0

    /** 等于当前 generation 时，本代次不再发起网络任务。 */
    @Volatile @JvmField var suppressedGeneration: Long = Long.MIN_VALUE

    /** 登录态变化入口；登录态未知时不处理。 */
    fun onAuthState(state: SessionState) {
        when (state) {
            is LoggedIn -> {
                authKnown = true
                desiredUserId = state.userId
            }
            LoggedOutState -> {
                authKnown = true
                desiredUserId = null
            }
            // Returns before bumpGeneration, so an unknown state neither resets attempts nor lifts
            // suppression.
            UnknownState -> return
        }
        bumpGeneration()
        scheduleReconcile()
    }

    /** 通知开关变化；关闭时标记 pendingUnbind。 */
    fun onNotificationPermissionChanged(notificationEnabled: Boolean) {
        // An unchanged value skips the generation bump, so running retries and any suppression
        // stay in place.
        if (this.notificationEnabled == notificationEnabled) return
        this.notificationEnabled = notificationEnabled
        // Marking here makes step (0) of reconcile unbind even when store.boundUserId is already
        // null.
        if (!notificationEnabled) markPendingUnbind()
        bumpGeneration()
        scheduleReconcile()
        log("通知权限变化 enabled=$notificationEnabled pendingUnbind=${store.pendingUnbind}")
    }

    /** 推送 Token 变化入口。 */
    fun setToken(token: PushToken?) {
        // No equality check: passing the same token again still bumps generation, resetting
        // attempt counters and lifting suppression.
        this.token = token
        bumpGeneration()
        scheduleReconcile()
    }

    /**
     * 状态机启动。通知关闭时先标记 pendingUnbind，再调度收敛。
     */
    fun start(notificationEnabled: Boolean) {
        // Repeated calls are ignored until stop clears the flag.
        if (started) return
        started = true
        this.notificationEnabled = notificationEnabled
        if (!notificationEnabled) markPendingUnbind()
        bumpGeneration()
        scheduleReconcile()
        log(
            "状态机启动 pendingUnbind=${store.pendingUnbind} notify=$notificationEnabled " +
                "boundUserId=${store.boundUserId} hasSecret=${store.deviceSecret != null}"
        )
    }

    /** 状态机停止。不做存储清空。 */
    fun stop() {
        if (!started) return
        started = false
        // The bump makes already queued tasks exit at their generation check; clearing
        // networkInFlight lets a later start begin new tasks at once.
        bumpGeneration()
        networkInFlight.set(false)
    }

    /**
     * 退出前阻塞停用。返回是否确认成功；
     * 失败时 pendingUnbind 保留，由后续收敛补偿。
     */
    fun disableBlocking(timeoutMs: Long): Boolean {
        bumpGeneration()
        // pendingUnbind is persisted before the attempt, so a failure, timeout or interrupt leaves
        // it for reconcile to retry.
        markPendingUnbind()
        // Already on the scheduler thread, the unbind runs inline instead of queueing a task and
        // blocking this thread on the latch.
        if (scheduler.onSchedulerThread()) return finishBlockingUnbind(attemptUnbind())
        val latch = CountDownLatch(1)
        val ok = AtomicBoolean(false)
        runCatching {
            scheduler.execute {
                ok.set(finishBlockingUnbind(attemptUnbind()))
                latch.countDown()
            }
        }.getOrElse {
            // If execute throws, the unbind runs synchronously on the calling thread.
            return finishBlockingUnbind(attemptUnbind())
        }
        return try {
            val finished = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            if (!finished) log("退出前停用超时(${timeoutMs}ms)：pending_unbind 保留")
            // True only when the task finished within timeoutMs and confirmed success; a task that
            // finishes later can still clear state.
            finished && ok.get()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
            log("退出前停用被中断：pending_unbind 保留")
            false
        }
    }

    // ===== 内部 =====

    private fun bumpGeneration() {
        generation.incrementAndGet()
        registerAttempt = 0
        unbindAttempt = 0
    }

    private fun markPendingUnbind() {
        // Skips the store write when the flag is already set.
        if (!store.pendingUnbind) store.pendingUnbind = true
    }

    private fun clearPendingUnbind() {
        if (store.pendingUnbind) store.pendingUnbind = false
    }

    private fun scheduleReconcile(delayMs: Long = 0L) {
        // Zero or negative delays run on the next execute rather than through schedule.
        if (delayMs <= 0L) scheduler.execute { reconcile() }
        else scheduler.schedule(delayMs) { reconcile() }
    }

    /** 网络任务在途期间积压的收敛请求，在任务结束后补跑一次。 */
    fun drainPending() {
        if (reconcilePending) {
            reconcilePending = false
            scheduleReconcile()
        }
    }

    /**
     * 收敛器。顺序：
     * (0) pendingUnbind 未清 → 先完成停用；
     * (1) 通知关闭且仍有绑定 → 标记 pendingUnbind 并停用；
     * (2) 期望=未登录 且已绑定 → 停用；
     * (3) 期望=已登录 且 Token 已到，绑定用户或 Token 不一致 → 注册。
     * 本代次被抑制（[suppressedGeneration]）时不发起网络任务。
     */
    fun reconcile() {
        if (!started) return
        if (networkInFlight.get()) {
            // 网络任务在途：记下待办，任务结束后再收敛。
            reconcilePending = true
            return
        }
        val myGen = generation.get()
        // Suppression holds only while generation is unchanged; any bumpGeneration produces a new
        // value and ends it.
        val suppressed = myGen == suppressedGeneration

        // （0）pendingUnbind 优先
        if (store.pendingUnbind) {
            // While pendingUnbind is set, registration is never reached, even when logged in with
            // a token.
            if (!suppressed) startUnbind(myGen, unbindAttempt)
            return
        }

        // （1）通知开关关闭：仍有绑定则停用。
        if (!notificationEnabled) {
            val boundUserId = store.boundUserId
            if (boundUserId != null && !suppressed) {
                markPendingUnbind()
                startUnbind(myGen, unbindAttempt)
            }
            return
        }

        // 登录态未知 → 暂不处理（等 onAuthState）。
        if (!authKnown) return
        val desired = desiredUserId

        // （2）未登录 ↔ 已绑定 → 停用
        if (desired == null) {
            if (store.boundUserId != null && !suppressed) {
                markPendingUnbind()
                startUnbind(myGen, unbindAttempt)
            }
            return
        }

        val t = token ?: return // 期望=已登录 但 Token 尚未到，等 setToken
        // For example, bound user 7 receiving a different token from setToken fails this check and
        // registers again.
        val boundOk = store.boundUserId == desired && registeredToken == t.token
        if (boundOk) return

        if (suppressed) return
        startRegister(myGen, desired, t, registerAttempt)
    }

    fun startUnbind(gen: Long, attempt: Int) {
        // Only the caller that flips the flag from false starts a task; the others defer through
        // reconcilePending.
        if (!networkInFlight.compareAndSet(false, true)) {
            reconcilePending = true
            return
        }
        markPendingUnbind()
        scheduler.execute { runUnbind(gen, attempt) }
    }

    private fun runUnbind(gen: Long, attempt: Int) {
        try {
            // A stale task makes no network call; the finally block still releases the flag and
            // drains.
            if (gen != generation.get()) return
            when (attemptUnbind()) {
                UnbindResult.SUCCESS -> onUnbindConfirmed()
                UnbindResult.RETRY -> {
                    // The next reconcile passes this count back; attempt 2 waits backoff(2), 4000
                    // ms with the defaults.
                    unbindAttempt = attempt + 1
                    scheduleReconcile(backoff(attempt))
                }
                // pendingUnbind stays set, so the unbind is retried after the next generation
                // bump.
                UnbindResult.FAILED -> suppressedGeneration = gen
            }
        } finally {
            networkInFlight.set(false)
            drainPending()
        }
    }

    /**
     * 执行一次停用：先用登录态停用；登录态已失效（401/403）时回退到 device_secret 设备级解绑。
     */
    fun attemptUnbind(): UnbindResult {
        val installId = store.installId
        // A thrown exception becomes code 0, which lands in the RETRY branch.
        val loginCode = runCatching { api.disableWithSession(installId) }.getOrDefault(0)
        if (loginCode in 200..299) {
            log("登录态停用成功(code=$loginCode)")
            return UnbindResult.SUCCESS
        }
        // 2xx succeeds, 401/403 fall back to the device secret, 400/409 give FAILED, and any other
        // code gives RETRY.
        if (loginCode != 401 && loginCode != 403) {
            if (loginCode != 400 && loginCode != 409) {
                log("登录态停用网络失败(code=$loginCode)：稍后重试，pending_unbind 保留")
                return UnbindResult.RETRY
            }
            log("登录态停用被拒(code=$loginCode)：pending_unbind 保留")
            return UnbindResult.FAILED
        }
        log("登录态已失效(code=$loginCode) → 回退设备级解绑")

        val secret = store.deviceSecret
        if (secret != null && secret.isNotBlank()) {
            val code = runCatching { api.unbindWithDeviceSecret(installId, secret) }.getOrDefault(0)
            // Here 401, 400 and 409 give FAILED, while 403, 0 and other non-2xx codes give RETRY.
            return when {
                code in 200..299 -> {
                    log("设备级解绑成功(code=$code)")
                    UnbindResult.SUCCESS
                }
                code == 401 -> {
                    log("设备密钥不正确(401)：pending_unbind 保留")
                    UnbindResult.FAILED
                }
                code != 400 && code != 409 -> {
                    log("设备级解绑网络失败(code=$code)：稍后重试，pending_unbind 保留")
                    UnbindResult.RETRY
                }
                else -> {
                    log("设备级解绑被拒(code=$code)：pending_unbind 保留")
                    UnbindResult.FAILED
                }
            }
        }
        log("无 device_secret 可回退：pending_unbind 保留（等下次成功注册补发密钥）")
        return UnbindResult.FAILED
    }

    fun startRegister(gen: Long, userId: Long, t: PushToken, attempt: Int) {
        if (!networkInFlight.compareAndSet(false, true)) {
            reconcilePending = true
            return
        }
        // installId is read when the task is queued and passed into it.
        val installId = store.installId
        scheduler.execute { attemptRegister(gen, userId, t, attempt, installId) }
    }

    private fun attemptRegister(gen: Long, userId: Long, t: PushToken, attempt: Int, installId: String) {
        try {
            if (gen != generation.get()) return
            val reg = runCatching {
                api.register(installId, t.provider, t.token, appVersion)
            }.getOrDefault(RegisterOutcome(0, null))
            if (reg.code in 200..299) {
                // 服务端已生效：即使代次已过期也记下，后续收敛据此决定是否停用。
                store.boundUserId = userId
                // A response without a secret keeps the previously stored one.
                reg.deviceSecret?.let { store.deviceSecret = it }
                registeredToken = t.token
                log("注册成功 userId=$userId code=${reg.code} tokenLen=${t.token.length} secretStored=${reg.deviceSecret != null}")
                return
            }
            // After a failure a stale task neither retries nor suppresses, leaving the new
            // generation to reconcile.
            if (gen != generation.get()) return
            // Allows at most 4 register calls per generation (attempts 0..3). Retries wait
            // backoff(0..2), which is 1000, 2000 and 4000 ms with the defaults. After the fourth
            // failure, or at once on 400/401/403/409, the generation is suppressed.
            if (reg.code == 400 || reg.code == 401 || reg.code == 403 || reg.code == 409 ||
                attempt + 1 >= MAX_REGISTER_ATTEMPTS
            ) {
                log("注册失败(code=${reg.code})：本代次不再重试（attempt=$attempt/${MAX_REGISTER_ATTEMPTS}）")
                suppressedGeneration = gen
            } else {
                val delay = backoff(attempt)
                log("注册失败(code=${reg.code})：退避 ${delay}ms 后重试（attempt=$attempt/${MAX_REGISTER_ATTEMPTS}）")
                // Read by the scheduled reconcile, which hands it back to startRegister as
                // attempt.
                registerAttempt = attempt + 1
                scheduleReconcile(delay)
            }
        } finally {
            networkInFlight.set(false)
            drainPending()
        }
    }

    /** 阻塞停用的收尾：仅在确认成功时清除绑定状态。 */
    fun finishBlockingUnbind(result: UnbindResult): Boolean {
        // RETRY and FAILED both return false and leave pendingUnbind and the binding untouched.
        if (result == UnbindResult.SUCCESS) {
            onUnbindConfirmed()
            return true
        }
        return false
    }

    /** 停用确认后清除绑定用户、已注册 Token 与 pendingUnbind。 */
    fun onUnbindConfirmed() {
        store.boundUserId = null
        registeredToken = null
        clearPendingUnbind()
    }

    /**
     * An empty array means retries are rescheduled with no delay; indexes past the end use the
     * last entry.
     */
    fun backoff(i: Int): Long =
        if (backoffMs.isEmpty()) 0 else backoffMs[i.coerceAtMost(backoffMs.size - 1)]

    fun log(msg: String) {
        Log.i(TAG, msg)
    }
}
