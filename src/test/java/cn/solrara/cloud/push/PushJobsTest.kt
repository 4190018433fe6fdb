/*
 * Runs the real PushManager against the test web service that ServiceRule starts fresh for each
 * test. Binding therefore happens on the app's background threads, and tests poll with rule.await.
 * Outcomes are read on both sides: the service's record for this install through
 * DeviceTokenClient.status, and the local binding preferences and PrefsBindingStore.
 */
package cn.solrara.cloud.push

import android.Manifest
import android.content.Context
import cn.solrara.cloud.App
import cn.solrara.cloud.ServiceRule
import cn.solrara.cloud.push.binding.PrefsBindingStore
import cn.solrara.cloud.push.binding.PushBindingStateMachine
import cn.solrara.cloud.session.DeviceTokenClient
import cn.solrara.cloud.session.InstallIdProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    @get:Rule val rule = ServiceRule()
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * These are getters, so each use reads the install id and the preferences again rather than
     * keeping values from construction.
     */
    private val installId get() = InstallIdProvider.require(app)
    private val prefs get() = app.getSharedPreferences("yuan_tou_push_binding", Context.MODE_PRIVATE)

    private fun status() = DeviceTokenClient.status(installId)
    /**
     * A null status counts as not bound.
     */
    private fun bound() = status()?.optBoolean("bound") == true

    /** Logs in, starts, hands the token; waits until the stand-in shows the binding. */
    private fun register(userId: Long, token: String = "tok-1"): PushManager {
        rule.login(userId)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val pm = PushManager.get(app)
        pm.start()
        pm.onPushToken(PushToken("vendor", token))
        // Waits for both sides: the secret kept locally and the binding visible at the service.
        rule.await("registered") { PrefsBindingStore(app).deviceSecret != null && bound() }
        return pm
    }

    @Test
    fun registerBindsUserAndStoresSecretEncrypted() {
        register(7L, "tok-7")
        val s = status()!!
        assertEquals(7L, s.getLong("user_id"))
        assertEquals("tok-7", s.getString("push_token"))
        val secret = PrefsBindingStore(app).deviceSecret!!
        // The stored preference value must not contain the plain secret, so it is not kept as
        // written.
        assertFalse(prefs.getString("device_secret_enc", null)!!.contains(secret))
    }

    @Test
    fun failedRegisterIsRetriedWithBackoff() {
        val pm = register(7L, "tok-1")
        rule.service.stop()
        pm.onPushToken(PushToken("vendor", "tok-2"))
        Thread.sleep(500) // the first attempt fails; the retry follows after the backoff
        rule.service.start()
        // Passes only once a later attempt, made after the service is back, has sent tok-2.
        rule.await("retried") { status()?.optString("push_token") == "tok-2" }
    }

    @Test
    fun stopDisablesWithSessionAndReturnsTrue() {
        val pm = register(8L)
        assertTrue(pm.stop())
        assertFalse(bound())
        // The default of true makes this fail unless the flag was actually written as false.
        assertFalse(prefs.getBoolean("pending_unbind", true))
    }

    @Test
    fun stopReturnsFalseWithinBoundWhenServiceDown() {
        val pm = register(8L)
        rule.service.stop()
        val t0 = System.currentTimeMillis()
        assertFalse(pm.stop())
        // With no service, stop gives up and returns false in under 11 s.
        assertTrue(System.currentTimeMillis() - t0 < 11_000)
        // The default is false, so this passes only if the flag was stored as true.
        assertTrue(prefs.getBoolean("pending_unbind", false))
    }

    @Test
    fun notificationsOffDisablesBinding() {
        val pm = register(9L)
        pm.onNotificationPermissionChanged(false)
        // The disable runs in the background, so both conditions are polled together.
        rule.await("disabled") { !prefs.getBoolean("pending_unbind", true) && !bound() }
    }

    @Test
    fun goneSessionIsUnboundWithDeviceSecret() {
        val pm = register(11L)
        rule.service.logout(11L)
        pm.start() // reads the login state again: logged out
        rule.await("unbound") { PrefsBindingStore(app).boundUserId == null }
        assertFalse(prefs.getBoolean("pending_unbind", true))
        rule.login(12L) // status needs a session
        assertFalse(bound())
        rule.service.stop() // each of up to 5 kept-alive connections fails once; then the connect itself
        // With the service down, each call returns 0 rather than throwing.
        repeat(6) { assertEquals(0, DeviceTokenClient.unbindWithDeviceSecret(installId, "secret")) }
    }

    @Test
    fun pendingUnbindSurvivesRestartUntilConfirmed() {
        register(13L).also { rule.service.stop() }.onNotificationPermissionChanged(false)
        assertTrue(prefs.getBoolean("pending_unbind", false))
        // restart: a new PushManager over the same preferences
        val field = PushManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        // Stops the old machine first so its own retries cannot confirm the unbind. It then clears
        // the singleton so get builds a new PushManager over the same preferences.
        val machine = PushManager::class.java.getDeclaredField("stateMachine").apply { isAccessible = true }
        (machine.get(field.get(null)) as PushBindingStateMachine).stop()
        field.set(null, null)
        PushManager.get(app).start()
        Thread.sleep(500)
        // While the service is down, the new instance keeps the flag; it clears only after the
        // service confirms.
        assertTrue(prefs.getBoolean("pending_unbind", false))
        rule.service.start()
        rule.await("confirmed") { !prefs.getBoolean("pending_unbind", true) && !bound() }
    }
}
