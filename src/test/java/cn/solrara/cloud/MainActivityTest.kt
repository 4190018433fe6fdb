package cn.solrara.cloud

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.web.bridge.LogoutBridge
import cn.solrara.cloud.notify.LocalNotifyService
import cn.solrara.cloud.push.PushManager
import cn.solrara.cloud.push.PushPayload
import cn.solrara.cloud.push.PushToken
import cn.solrara.cloud.session.DeviceTokenClient
import cn.solrara.cloud.session.InstallIdProvider
import cn.solrara.cloud.ui.WebSwipeRefreshLayout
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCookieManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The screen's jobs, each through MainActivity as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MainActivityTestBase() {

    @Test fun opensStartPageKeepsItOverRecreationAndFlushesCookiesOnPause() {
        var flushes = 0
        ShadowCookieManager::class.java.getDeclaredField("cookieManager").apply { isAccessible = true }
            .set(null, object : RoboCookieManager() { override fun flush() { flushes++ } })
        val c = launch()
        assertEquals(START, shadowOf(c.get().web).lastLoadedUrl)
        shadowOf(c.get().web).pushEntryToHistory(START)
        shadowOf(c.get().web).pushEntryToHistory("$START/console")
        c.pause()
        assertEquals(1, flushes)
        c.resume().recreate()
        assertEquals("$START/console", shadowOf(c.get().web).lastLoadedUrl)
        assertTrue(c.get().web.canGoBack())
    }

    @Test fun linksStayInTheAppOrOpenAnotherApp() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(a.web, request("https://m.app.service.example/x")))
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://other.example/doc")))
        assertEquals(a.getString(R.string.no_external_app), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https")
        })
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("https://other.example/doc")))
        assertEquals(Uri.parse("https://other.example/doc"), shadowOf(a).nextStartedActivity.data)
        client.shouldOverrideUrlLoading(a.web, request("intent://shop/#Intent;scheme=https;component=org.evil/.X;end"))
        val fromIntentUri = shadowOf(a).nextStartedActivity
        assertEquals(Uri.parse("https://shop/"), fromIntentUri.data)
        assertTrue(fromIntentUri.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertNull(fromIntentUri.component)

        val chrome = shadowOf(a.web).webChromeClient
        val transport = a.web.WebViewTransport()
        assertTrue(chrome.onCreateWindow(a.web, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport)))
        val child = transport.webView
        assertTrue(shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, request("$START/share")))
        assertEquals("$START/share", shadowOf(a.web).lastLoadedUrl)
        shadowOf(child).webViewClient.shouldOverrideUrlLoading(child, request("https://other.example/ad"))
        assertEquals(Uri.parse("https://other.example/ad"), shadowOf(a).nextStartedActivity.data)
        assertFalse(chrome.onCreateWindow(a.web, false, false, Message.obtain(Handler(Looper.getMainLooper()), 0, a.web.WebViewTransport())))
    }

    @Test fun uploadHandsPickedFilesToThePage() {
        val a = launch().get()
        val answers = mutableListOf<Array<Uri>?>()
        val picked = listOf(Uri.parse("content://picker/1"), Uri.parse("content://picker/2"))
        picked.forEach { uri -> shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { "data".byteInputStream() } }
        val chooser = choose(a, answers)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        assertTrue(chooser.hasCategory(Intent.CATEGORY_OPENABLE))
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picker/0")).apply {
            clipData = ClipData.newUri(a.contentResolver, "f", picked[0]).apply { addItem(ClipData.Item(picked[1])) }
        })
        assertArrayEquals(picked.toTypedArray(), answers.single())

        // Not readable when first opened (the grant comes late): the page gets a cache copy.
        val late = Uri.parse("content://picker/late")
        var opens = 0
        shadowOf(a.contentResolver).registerInputStreamSupplier(late) {
            if (opens++ == 0) throw SecurityException("no grant yet") else "PDF".byteInputStream()
        }
        shadowOf(a).receiveResult(choose(a, answers), Activity.RESULT_OK, Intent().setData(late))
        val copy = answers.last()!!.single()
        assertEquals("cn.solrara.cloud.fileprovider", copy.authority)
        val cached = File(a.cacheDir, "web_uploads").listFiles()!!.single()
        assertEquals("PDF", cached.readText())
        assertEquals("PDF", a.contentResolver.openInputStream(copy)!!.reader().readText())

        shadowOf(a).receiveResult(choose(a, answers), Activity.RESULT_CANCELED, null)
        assertEquals(3, answers.size)
        assertNull(answers.last())
    }

    @Test fun downloadGoesToDownloadManagerWithNameAndSessionHeaders() {
        rule.login(7)
        val a = launch().get()
        val listener = shadowOf(a.web).downloadListener
        listener.onDownloadStart("$START/files/42", "UA/1", "attachment; filename=\"report 1.pdf\"", "application/pdf", 9)
        val manager = shadowOf(a.getSystemService(DownloadManager::class.java))
        val request = shadowOf(manager.getRequest(0))
        assertEquals("report 1.pdf", request.title)
        assertEquals("report 1.pdf", request.destination.lastPathSegment)
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertEquals(CookieManager.getInstance().getCookie(START), headers["Cookie"])
        assertTrue(headers["Cookie"]!!.isNotBlank())
        assertEquals("UA/1", headers["User-Agent"])
        assertEquals(START, headers["Referer"])
        assertEquals(a.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        for (url in listOf("blob:$START/1d2c", "data:text/plain;base64,SGk=")) {
            ShadowToast.reset()
            listener.onDownloadStart(url, "UA/1", null, "text/plain", 2)
            assertEquals(a.getString(R.string.download_unavailable), ShadowToast.getTextOfLatestToast())
        }
        assertEquals(1, manager.requestCount)

        withSdk(28) { listener.onDownloadStart("$START/files/43", "UA/1", null, "text/plain", 2) }
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
        assertEquals(1, manager.requestCount)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(2, manager.requestCount)
    }

    @Test fun failedLoadShowsErrorPageAndRetryLoadsTheFailedUrl() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        client.onReceivedError(a.web, request("$START/logo.png", mainFrame = false), error(-2, "net::ERR_FAILED"))
        assertFalse(a.shown(R.id.errorView))
        client.onReceivedError(a.web, request("$START/console"), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        assertTrue(a.shown(R.id.errorView))
        assertEquals("app.service.example\n(-2) net::ERR_NAME_NOT_RESOLVED", a.text(R.id.errorDetail))

        val swipe = a.view<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.isRefreshing = true
        refreshListener(swipe).onRefresh()
        assertFalse(swipe.isRefreshing)
        assertEquals(0, shadowOf(a.web).reloadInvocations)

        a.click(R.id.errorRetry)
        assertFalse(a.shown(R.id.errorView))
        assertEquals("$START/console", shadowOf(a.web).lastLoadedUrl)

        var cancelled = false
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        val cert = SslCertificate("app.service.example", "someone", "20240101000000Z", "20300101000000Z")
        client.onReceivedSslError(a.web, handler, SslError(SslError.SSL_UNTRUSTED, cert, "$START/pay"))
        assertTrue(cancelled)
        assertTrue(a.shown(R.id.errorView))
        assertEquals("app.service.example\n(-1) SSL: 3", a.text(R.id.errorDetail))
        a.click(R.id.errorRetry)
        assertEquals("$START/pay", shadowOf(a.web).lastLoadedUrl)
    }

    @Test fun pullToRefreshReloadsOnlyWhenScrolledToTop() {
        val a = launch().get()
        val swipe = a.view<WebSwipeRefreshLayout>(R.id.swipeRefresh)
        a.web.scrollTo(0, 400)
        assertTrue(swipe.canChildScrollUp())
        a.web.scrollTo(0, 0)
        assertFalse(swipe.canChildScrollUp())
        refreshListener(swipe).onRefresh()
        assertEquals(1, shadowOf(a.web).reloadInvocations)
    }

    @Test fun backClosesOverlaysThenGoesBackThenAsksTwiceToExit() {
        val a = launch().get()
        idleFor(10_000) // the device has been up a while
        shadowOf(a.web).pushEntryToHistory(START)
        shadowOf(a.web).pushEntryToHistory("$START/console")
        bridge(a).openBackgroundSettings()
        idleFor(0)
        shadowOf(a.web).webViewClient.onReceivedError(a.web, request("$START/x"), error(-6, "refused"))

        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.shown(R.id.backgroundSettingsView))
        assertTrue(a.shown(R.id.errorView))
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.shown(R.id.errorView))
        assertEquals(0, shadowOf(a.web).goBackInvocations)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
        assertNull(ShadowToast.getTextOfLatestToast())

        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(a.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast())
        idleFor(2_500)
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
        idleFor(1_500)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun notificationGuideAsksThenSendsToSettingsAndQuits() {
        val c = launch(notifications = false)
        val a = c.get()
        assertTrue(a.shown(R.id.permissionGuide))
        a.click(R.id.permEnableButton)
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), asked.requestedPermissions)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(a.shown(R.id.permissionGuide))

        a.click(R.id.permEnableButton) // "don't ask again": the system settings page
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        c.pause().resume()
        assertFalse(a.shown(R.id.permissionGuide))

        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        c.pause().resume()
        assertTrue(a.shown(R.id.permissionGuide))
        withSdk(32) { a.click(R.id.permEnableButton) } // no runtime permission below API 33
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).nextStartedActivity.action)
        a.click(R.id.permQuitButton)
        assertTrue(a.isFinishing)
    }

    @Test fun backgroundSettingsOpenFromPageOrIntentWithLiveStatuses() {
        val c = launch()
        val a = c.get()
        bridge(a).openBackgroundSettings()
        idleFor(0)
        assertTrue(a.shown(R.id.backgroundSettingsView))
        assertStatus(a, R.id.bgStepBatteryStatus, R.string.bg_status_todo, R.color.itt_muted)
        assertStatus(a, R.id.bgStepAutostartStatus, R.string.bg_status_vendor, R.color.itt_muted)
        assertStatus(a, R.id.bgStepNotificationStatus, R.string.bg_status_done, R.color.itt_ok)

        a.click(R.id.bgStepBatteryButton)
        val battery = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:cn.solrara.cloud", battery.dataString)
        a.click(R.id.bgStepAutostartButton)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        c.pause().resume()
        assertStatus(a, R.id.bgStepBatteryStatus, R.string.bg_status_done, R.color.itt_ok)
        assertStatus(a, R.id.bgStepNotificationStatus, R.string.bg_status_todo, R.color.itt_muted)

        a.click(R.id.bgBackButton)
        assertFalse(a.shown(R.id.backgroundSettingsView))
        c.newIntent(Intent(MainActivity.ACTION_BG_SETTINGS))
        assertTrue(a.shown(R.id.backgroundSettingsView))
    }

    @Test fun logoutFromThePageDisablesTheBindingAndRetriesWhenTheServiceIsDown() {
        rule.login(42)
        val a = launch().get()
        PushManager.get(a.application as App).onPushToken(PushToken("vendor", "tok"))
        val installId = InstallIdProvider.require(a)
        rule.await("bound") { DeviceTokenClient.status(installId)?.optBoolean("bound") == true }
        val bridge = bridge(a)
        assertTrue(bridge.onLogoutIntent())
        assertFalse(DeviceTokenClient.status(installId)!!.getBoolean("bound"))

        rule.service.stop()
        assertFalse(bridge.onLogoutIntent())
        bridge.onLogoutBlocked()
        idleFor(0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        rule.service.start()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        rule.await("submitted") { idleFor(0); shadowOf(a.web).lastEvaluatedJavascript?.contains("__ytSubmitLogout()") == true }
    }

    @Test fun loginMadeInThePageBindsAndStartsNotifications() {
        val a = launch().get()
        rule.await("logged out at launch") { shadowOf(app).nextStoppedService != null }
        PushManager.get(a.application as App).onPushToken(PushToken("vendor", "tok"))
        rule.login(42)
        shadowOf(a.web).webViewClient.onPageFinished(a.web, "$START/console")
        val installId = InstallIdProvider.require(a)
        rule.await("bound") { DeviceTokenClient.status(installId)?.optLong("user_id") == 42L }
        assertTrue(DeviceTokenClient.status(installId)!!.getBoolean("bound"))
        rule.await("service started") { shadowOf(app).nextStartedService?.component?.className == LocalNotifyService::class.java.name }
    }

    @Test fun notificationOpensTheInbox() {
        val inbox = "$START/console?view=messages"
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TARGET_URL, "messages")
        val c = launch(intent)
        assertEquals(inbox, shadowOf(c.get().web).lastLoadedUrl)
        shadowOf(c.get().web).pushEntryToHistory("$START/chat")
        c.recreate() // the user went on from the inbox: rotating keeps that page
        val wv = c.get().web
        assertEquals("$START/chat", shadowOf(wv).lastLoadedUrl)
        wv.loadUrl(START)
        c.newIntent(Intent().putExtra(MainActivity.EXTRA_TARGET_URL, inbox))
        assertEquals(inbox, shadowOf(wv).lastLoadedUrl)
        wv.loadUrl(START)
        PushManager.get(c.get().application as App).onNotificationClicked(PushPayload("/console?view=messages"))
        assertEquals(inbox, shadowOf(wv).lastLoadedUrl)
        c.newIntent(Intent().putExtra(MainActivity.EXTRA_TARGET_URL, "$START/settings"))
        assertEquals(inbox, shadowOf(wv).lastLoadedUrl)
    }

    private fun choose(a: MainActivity, answers: MutableList<Array<Uri>?>): Intent {
        assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, ValueCallback { answers += it }, Params))
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    private fun assertStatus(a: MainActivity, id: Int, text: Int, color: Int) {
        assertEquals(a.getString(text), a.text(id))
        assertEquals(a.getColor(color), a.view<TextView>(id).currentTextColor)
    }
}

/** What the screen tests share: the service rule, the launch as the app starts, the system's parts. */
abstract class MainActivityTestBase {
    @get:Rule val rule = ServiceRule()
    val app = RuntimeEnvironment.getApplication()

    companion object { const val START = "https://app.service.example" }

    object Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    fun launch(intent: Intent? = null, notifications: Boolean = true): ActivityController<MainActivity> {
        if (notifications) shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idleFor(0) }
    }

    /** Runs [block] as on a device of API level [sdk]. */
    fun withSdk(sdk: Int, block: () -> Unit) {
        val real = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        try { block() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", real) }
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    val MainActivity.web: WebView get() = findViewById<WebView>(R.id.webView)!!
    fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!
    fun MainActivity.shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    fun MainActivity.click(id: Int) = view<View>(id).performClick()
    fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()
    fun bridge(a: MainActivity) = shadowOf(a.web).getJavascriptInterface("YuanTouBridge") as LogoutBridge

    fun refreshListener(swipe: SwipeRefreshLayout) = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener

    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun error(code: Int, text: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = text
    }
}
