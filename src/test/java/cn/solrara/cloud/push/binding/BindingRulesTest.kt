/*
 * Drives PushBindingStateMachine with a fake BindingApi whose reply codes are queued per call
 * kind, and a scheduler that only queues tasks. Each test therefore decides when work runs through
 * runAll, then reads the recorded calls, backoff delays and store. Every test starts logged in as
 * user 5 with token A, with one register queued and a backoff table of 10 then 20 ms.
 */
package cn.solrara.cloud.push.binding

import cn.solrara.cloud.push.PushToken
import cn.solrara.cloud.session.LoggedIn
import cn.solrara.cloud.session.LoggedOutState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider

/** The state machine's rules, on a fake API and a scheduler the test drives (delays are recorded). */
@RunWith(RobolectricTestRunner::class)
class BindingRulesTest {
    private val registerCodes = ArrayDeque<Int>()
    private val disableCodes = ArrayDeque<Int>()
    private val calls = mutableListOf<String>()
    private var onRegister: () -> Unit = {}

    private val api = object : BindingApi {
        override fun register(installId: String, provider: String, token: String, appVersion: String): RegisterOutcome {
            calls += "register $token"
            onRegister()
            // Once the queued codes run out, it replies 200 with secret-1.
            return RegisterOutcome(registerCodes.removeFirstOrNull() ?: 200, "secret-1")
        }
        override fun disableWithSession(installId: String): Int {
            calls += "disable"
            return disableCodes.removeFirstOrNull() ?: 200
        }
        override fun unbindWithDeviceSecret(installId: String, deviceSecret: String): Int {
            calls += "unbind $deviceSecret"
            return 200
        }
    }

    private val queue = ArrayDeque<Pair<Long, Function0<*>>>()
    private val delays = mutableListOf<Long>()
    private val scheduler = object : TaskScheduler {
        // Immediate and delayed tasks share one FIFO queue. Delays are never waited; they are only
        // recorded when runAll reaches the task.
        override fun execute(task: Function0<*>) { queue += 0L to task }
        override fun schedule(delayMs: Long, task: Function0<*>) { queue += delayMs to task }
        override fun onSchedulerThread() = true
    }

    /** Runs queued and delayed tasks in order, as time passes. */
    private fun runAll(maxSteps: Int = 100) {
        repeat(maxSteps) {
            // Tasks run in the order queued, not by delay. An empty queue ends the run, and
            // maxSteps bounds a machine that keeps rescheduling.
            val (delay, task) = queue.removeFirstOrNull() ?: return
            if (delay > 0) delays += delay
            task.invoke()
        }
    }

    private val store = PrefsBindingStore(RuntimeEnvironment.getApplication())
    private val machine = PushBindingStateMachine(api, store, scheduler, "1", longArrayOf(10, 20))

    @Before
    fun loggedInWithToken() {
        AndroidKeyStoreProvider.install()
        machine.start(true)
        machine.onAuthState(LoggedIn(5))
        machine.setToken(PushToken("p", "A"))
    }

    @Test
    fun rejectedRegisterIsSuppressedUntilAnInputChanges() {
        for (code in listOf(400, 401, 403, 409)) {
            calls.clear()
            registerCodes += code
            // A new token is an input change, so each loop sends exactly one register. Codes 400,
            // 401, 403 and 409 are not retried.
            machine.setToken(PushToken("p", "T$code"))
            runAll()
            assertEquals("code $code", listOf("register T$code"), calls)
        }
        assertNull(store.boundUserId)
    }

    @Test
    fun failedRegisterBacksOffWithClampedIndexThenStopsAfterFourAttempts() {
        repeat(4) { registerCodes += 500 }
        runAll()
        assertEquals(List(4) { "register A" }, calls)
        // Four attempts give three waits: 10, then 20, then 20 again, because the index stays on
        // the last entry instead of running past it.
        assertEquals(listOf(10L, 20L, 20L), delays)
        assertNull(store.boundUserId)
        machine.onAuthState(LoggedIn(5)) // an input change lifts the suppression
        runAll()
        // The fifth call gets the default 200 and binds user 5.
        assertEquals(5, calls.size)
        assertEquals(5L, store.boundUserId)
    }

    @Test
    fun queuedTaskOfOldGenerationMakesNoCallAndStaleSuccessIsRedone() {
        // Token B supersedes A, so A's already queued task runs but makes no call.
        machine.setToken(PushToken("p", "B")) // before the queued register for A runs
        // Fires once, during the register for B. B's success therefore arrives after the token
        // changed, and C is registered next.
        onRegister = { onRegister = {}; machine.setToken(PushToken("p", "C")) }
        runAll()
        assertEquals(listOf("register B", "register C"), calls)
        assertEquals("C", machine.registeredToken)
        // No network work is left marked as running after the stale round.
        assertFalse(machine.networkInFlight.get())
    }

    @Test
    fun unbindRetriesUntilConfirmedThenFallsBackToDeviceSecret() {
        runAll()
        // Codes 0 and 500 both count as failures; the default 200 then confirms, giving four
        // disable calls after the initial register.
        disableCodes += listOf(0, 500, 0)
        machine.onNotificationPermissionChanged(false)
        // The pending flag is set at once, before any queued task runs.
        assertTrue(store.pendingUnbind)
        runAll()
        assertEquals(listOf("disable", "disable", "disable", "disable"), calls.drop(1))
        assertEquals(listOf(10L, 20L, 20L), delays)
        assertFalse(store.pendingUnbind)
        assertNull(store.boundUserId)

        // Re-enabling registers A again, so secret-1 is stored for the fallback.
        machine.onNotificationPermissionChanged(true)
        runAll()
        calls.clear()
        disableCodes += 401 // session gone
        machine.onAuthState(LoggedOutState)
        runAll()
        // A 401 from disable leads to the device-secret unbind, and that call confirms the unbind.
        assertEquals(listOf("disable", "unbind secret-1"), calls)
        assertFalse(store.pendingUnbind)
    }

    @Test
    fun unbindWithoutSecretIsSuppressedAndPendingKept() {
        runAll()
        store.deviceSecret = null
        disableCodes += listOf(401, 401)
        machine.onAuthState(LoggedOutState)
        runAll()
        // Without a secret, the 401 leaves nothing to fall back to: no unbind call is made and the
        // unbind stays pending.
        assertEquals(listOf("register A", "disable"), calls)
        assertTrue(store.pendingUnbind)
        machine.onNotificationPermissionChanged(false)
        runAll()
        // The new input brings exactly one more call.
        assertEquals(3, calls.size)
    }
}
