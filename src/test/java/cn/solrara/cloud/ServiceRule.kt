package cn.solrara.cloud

import android.webkit.CookieManager
import cn.solrara.cloud.push.ForegroundTracker
import cn.solrara.cloud.push.PushManager
import cn.solrara.cloud.push.binding.PushBindingStateMachine
import java.util.concurrent.atomic.AtomicInteger
import org.junit.rules.ExternalResource
import stubs.AndroidKeyStoreProvider
import stubs.WebService

/**
 * Test support: the web service stand-in up for one test, the keystore stand-in registered, and the
 * app's process-wide state fresh as in a new process: a new PushManager for the test's App (the one
 * of an earlier test is stopped) and no activity of an earlier test counted as started.
 */
class ServiceRule : ExternalResource() {
    val service = WebService()

    override fun before() {
        AndroidKeyStoreProvider.install()
        val field = PushManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as PushManager?)?.let { old ->
            val machine = PushManager::class.java.getDeclaredField("stateMachine").apply { isAccessible = true }
            (machine.get(old) as PushBindingStateMachine).stop()
        }
        field.set(null, null)
        (ForegroundTracker::class.java.getDeclaredField("started").apply { isAccessible = true }
            .get(null) as AtomicInteger).set(0)
        service.start()
    }

    override fun after() = service.stop()

    /** Logs [userId] in at the service and leaves its session cookie where the web login does. */
    fun login(userId: Long) {
        CookieManager.getInstance().setCookie(ORIGIN, service.login(userId))
    }

    /** Waits up to 15 s for [cond], which the app's background threads make true. */
    fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(50)
        }
    }

    companion object {
        const val ORIGIN = "https://app.service.example"
    }
}
