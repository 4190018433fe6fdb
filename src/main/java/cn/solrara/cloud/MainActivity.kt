/*
 * Hosts a single WebView as the whole screen and wires native features around it. configureWebView
 * attaches WebViewClientImpl and ChromeClientImpl with lambdas that call back here for progress,
 * load errors, external links, file choosing and pop-up windows, and a JS bridge plus an injected
 * script send logout form submissions through LogoutController first. Work that leaves the
 * activity (file chooser, storage permission, notification permission) is parked in the pending
 * fields and finished inside the result launchers declared as properties. The error page,
 * permission guide and background-settings page are overlays toggled by visibility, and handleBack
 * checks them in a fixed order before WebView history. Notification taps, from the launch intent
 * or from the PushManager click handler, load the inbox page.
 */
package cn.solrara.cloud

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.SystemClock
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.ui.binding.ActivityMainBinding
import app.web.bridge.ChromeClientImpl
import app.web.bridge.LogoutBridge
import app.web.bridge.LogoutController
import app.web.bridge.UrlPolicy
import app.web.bridge.WebViewClientImpl
import cn.solrara.cloud.push.PushNotifications
import cn.solrara.cloud.push.PushPayload
import cn.solrara.cloud.push.PushManager
import java.io.File
import java.io.FileOutputStream
import java.net.URLDecoder

/**
 * 客户端主界面。
 *
 * 只承载一个 WebView：
 *   - URL 分流（UrlPolicy）
 *   - 文件选择（上传）
 *   - 系统 DownloadManager 下载
 *   - 错误页 / 权限引导 / 后台运行设置页
 *   - 推送通知的点击处理（路由到收件箱）
 *   - 通过 JS 桥拦截网页的退出登录（LogoutController）
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    private var lastBackAt = 0L
    /**
     * Holds the WebView's file chooser callback while the picker activity is open; it must be
     * answered exactly once, with URIs or null, which fileChooserLauncher, handleFileChooser and
     * onDestroy each take care of.
     */
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Only one download can wait for the storage permission result; a second request made before
     * the result arrives replaces the first.
     */
    private var pendingDownload: DownloadRequest? = null
    /**
     * Set by showError and read by retryLastPage; nothing here clears it after a later successful
     * load.
     */
    private var lastErrorUrl: String? = null
    /**
     * Created in setupNativeBridge and cleared in onDestroy, so bridge callbacks that arrive after
     * destruction see null and fall back to their defaults.
     */
    private var logoutController: LogoutController? = null

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        updatePermissionGuide()
    }

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = pendingFileCallback ?: return@registerForActivityResult
        // Cleared before answering so a late or repeated result cannot deliver to the same
        // callback twice.
        pendingFileCallback = null
        val resultCode = result.resultCode
        val data = result.data
        val uris = parseFileChooserResult(resultCode, data)
        Log.i(
            TAG,
            "文件选择返回：result=$resultCode, data=${data?.data}, clip=${data?.clipData?.itemCount ?: 0}" +
                ", uris=${uris?.joinToString()}"
        )
        // Raw URIs are not handed over directly; prepareFileChooserUris checks readability and may
        // swap them for cached FileProvider copies.
        val prepared = prepareFileChooserUris(uris)
        Log.i(TAG, "交给 WebView 的文件：" + (prepared?.joinToString() ?: "null"))
        callback.onReceiveValue(prepared)
    }

    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val download = pendingDownload ?: return@registerForActivityResult
        pendingDownload = null
        // The request taken from pendingDownload is dropped when permission is denied; the user
        // has to start the download again from the page.
        if (granted) enqueueDownload(download) else toast(getString(R.string.download_permission_denied))
    }

    /**
     * 通知权限「是否已请求过」的记录。Android 的 shouldShowRequestPermissionRationale
     * 在用户勾了「不再询问」之后会永久返回 false，无法区分「从没问过」和「已拒绝」。
     * 本地持久化一个标志，按下权限按钮时判断是「弹系统弹窗」还是「跳系统设置页」。
     */
    private var notificationRequestedOnce: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        configureWebView()
        binding.errorRetry.setOnClickListener { retryLastPage() }
        setupPermissionGuide()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = handleBack()
        })

        if (savedInstanceState != null) {
            // restoreState returns null when the bundle holds no WebView state, and in that case
            // the start URL is loaded instead.
            binding.webView.restoreState(savedInstanceState)
                ?: loadStartUrl()
        } else {
            loadStartUrl()
        }

        // Runs after the start URL is loaded, so an inbox target from a notification replaces it
        // instead of being overwritten. A re-created activity keeps the restored page instead.
        if (savedInstanceState == null) handleNotificationIntent(intent)

        // The background-settings page opens on top of whatever page was loaded or restored above.
        if (intent?.action == ACTION_BG_SETTINGS) {
            showBackgroundSettings(true)
        }

        // Runs on every creation, including re-creation after a configuration change, so the click
        // handler is re-pointed at the current activity instance.
        setupPushManager()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent)
        // Unlike onCreate, this runs with a page already showing, so an inbox target always
        // navigates away from it.
        handleNotificationIntent(intent)
        if (intent.action == ACTION_BG_SETTINGS) {
            showBackgroundSettings(true)
        }
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        // Rechecked on each resume because the user may have changed the notification permission
        // in system settings while away.
        updatePermissionGuide()
        if (binding.backgroundSettingsView.visibility == View.VISIBLE) {
            refreshBackgroundStatuses()
        }
    }

    override fun onPause() {
        super.onPause()
        binding.webView.onPause()
        // Writes in-memory cookies to storage so the web session survives if the process is killed
        // while paused.
        CookieManager.getInstance().flush()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        binding.webView.saveState(outState)
    }

    override fun onDestroy() {
        // Answers an open file chooser with null so the page is not left waiting on a callback
        // that will never fire.
        pendingFileCallback?.onReceiveValue(null)
        pendingFileCallback = null
        logoutController?.shutdown()
        logoutController = null
        val parent = binding.webView.parent
        // Detaches the WebView from its parent before destroy, since it is destroyed while still
        // part of the view hierarchy otherwise.
        if (parent is ViewGroup) parent.removeView(binding.webView)
        binding.webView.destroy()
        super.onDestroy()
    }

    // ────────────────────── WebView 配置 ──────────────────────

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val wv = binding.webView
        binding.swipeRefresh.setScrollHost(wv)

        with(wv.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // Fixed at 100 so the system font-size setting does not rescale the page text.
            textZoom = 100
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            // Appends a token to the engine's default user agent instead of replacing it, so the
            // default identification stays in the string.
            userAgentString = userAgentString + " YuanTouApp/1.0.8"
        }

        // 允许 WebView 读写 cookie（含第三方 cookie）
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView instance, so it is applied to this
        // specific view.
        cookieManager.setAcceptThirdPartyCookies(wv, true)

        wv.isVerticalScrollBarEnabled = true
        wv.overScrollMode = View.OVER_SCROLL_NEVER
        wv.setBackgroundColor(Color.WHITE)

        // Four lambdas: the first shows the progress bar, the second finishes a load, the third
        // shows the error overlay and the fourth sends a URI outside the app.
        wv.webViewClient = WebViewClientImpl(
            { _: String? -> binding.progressBar.visibility = View.VISIBLE },
            { _: String? ->
                binding.progressBar.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
                // Re-run after each finished load because a navigation gives a fresh document
                // without the hook; the script's own flag keeps it from installing twice on one
                // document.
                injectLogoutHook()
                // Auth state is refreshed after every finished page, so a login or logout done in
                // the web UI reaches PushManager.
                PushManager.get(application as App).refreshAuthState()
            },
            { code: Int, message: String, url: String -> showError(code, message, url) },
            { uri: Uri -> openExternal(uri) }
        )
        // Called before the chrome client is attached; it also creates logoutController, which the
        // bridge lambdas depend on.
        setupNativeBridge(wv)
        wv.webChromeClient = ChromeClientImpl(
            { progress: Int ->
                binding.progressBar.progress = progress
                // The bar is hidden at 100 here as well as in the page-finished lambda, whichever
                // runs first.
                if (progress >= 100) binding.progressBar.visibility = View.GONE
            },
            { callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams ->
                handleFileChooser(callback, params)
            },
            { message: Message, isUserGesture: Boolean -> handleNewWindow(message, isUserGesture) }
        )

        // The content-length argument is ignored; only the URL, user agent, disposition header and
        // MIME type feed the download.
        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            handleDownload(url, userAgent, contentDisposition, mimeType)
        }

        binding.swipeRefresh.setOnRefreshListener {
            if (binding.errorView.visibility == View.VISIBLE) {
                // 错误页不让刷新，直接让用户点重试
                binding.swipeRefresh.isRefreshing = false
            } else {
                wv.reload()
            }
        }
    }

    // ────────── WebView JS bridge（给 LogoutController 用） ──────────

    private fun setupNativeBridge(wv: WebView) {
        val app = application as App
        // The controller receives a callback that stops PushManager, so a logout it allows also
        // halts push delivery.
        logoutController = LogoutController(this, wv) { PushManager.get(app).stop() }

        // Methods exposed to JavaScript are invoked on a WebView background thread, which is why
        // the UI work in these lambdas is wrapped in runOnUiThread.
        wv.addJavascriptInterface(
            LogoutBridge(
                { logoutController?.onLogoutIntent() ?: false },
                {
                    runOnUiThread {
                        binding.progressBar.visibility = View.GONE
                    }
                    // Called off the UI thread, after the progress-bar hide has been posted to it.
                    logoutController?.onLogoutBlocked()
                },
                {
                    runOnUiThread { showBackgroundSettings(true) }
                }
            ),
            "YuanTouBridge"
        )
        // 仅作为标识告诉 WebView 运行在本 App 里
        wv.addJavascriptInterface(object {}, "__YUANTOU_NATIVE_APP__")
    }

    /**
     * 拦截网页里提交到 /logout 的表单：先经 YuanTouBridge.onLogoutIntent() 确认，
     * 允许时才真正提交，否则通知 YuanTouBridge.onLogoutBlocked()。
     */
    private fun injectLogoutHook() {
        // The hook listens to submit in the capture phase, cancels any form whose action contains
        // /logout and asks the bridge first; a form marked data-yt-armed passes through, and
        // calling form.submit() from script does not fire a submit event, so the second submit is
        // not intercepted again. A bridge exception counts as not allowed. It also defines
        // window.__ytSubmitLogout, which arms and submits the first logout form and returns
        // whether one was found.
        binding.webView.evaluateJavascript(
            "(function(){if(window.__ytLogoutHooked)return;window.__ytLogoutHooked=true;window.__ytSubmitLogout=function(){var f=document.querySelector('form[action*=\"/logout\"]');if(f){f.setAttribute('data-yt-armed','1');f.submit();return true;}return false;};document.addEventListener('submit',function(e){var f=e.target;if(!f||!f.action||String(f.action).indexOf('/logout')<0)return;if(f.getAttribute('data-yt-armed')==='1')return;e.preventDefault();var ok=false;try{ok=window.YuanTouBridge.onLogoutIntent();}catch(err){ok=false;}if(ok){f.setAttribute('data-yt-armed','1');f.submit();}else{try{window.YuanTouBridge.onLogoutBlocked();}catch(err){}}},true);})();",
            null
        )
    }

    // ────────────────────── 页面状态 ──────────────────────

    private fun loadStartUrl() {
        // Clears any error overlay first, because retry and back both reach here while it may be
        // showing.
        hideError()
        binding.webView.loadUrl("https://app.service.example")
    }

    private fun showError(code: Int, message: String, failingUrl: String) {
        binding.swipeRefresh.isRefreshing = false
        binding.progressBar.visibility = View.GONE
        binding.errorTitle.setText(R.string.error_title_offline)
        // If parsing yields no host, the raw failing URL is shown instead.
        val host = runCatching { Uri.parse(failingUrl).host }.getOrNull() ?: failingUrl
        // For a failure with code -2 and an empty message, the detail reads the host, a line
        // break, then "(-2) unknown".
        binding.errorDetail.text = "$host\n($code) ${message.ifBlank { "unknown" }}"
        binding.errorView.visibility = View.VISIBLE
        // A blank failing URL is stored as null, which makes retryLastPage fall back to the start
        // URL.
        lastErrorUrl = failingUrl.ifBlank { null }
    }

    private fun hideError() {
        binding.errorView.visibility = View.GONE
    }

    private fun retryLastPage() {
        // Read before hideError, which leaves the field unchanged.
        val target = lastErrorUrl
        hideError()
        if (!target.isNullOrBlank()) {
            binding.webView.loadUrl(target)
        } else {
            loadStartUrl()
        }
    }

    // ────────────────────── 返回键 ──────────────────────

    /**
     * 返回键：
     * - 背景设置页开着 → 收起设置页
     * - 权限引导页开着（通知未授权）→ 直接退出
     * - 错误页开着 → 收起错误页，WebView 没有页面时回到起始页
     * - WebView 有历史 → 后退一页
     * - 其他情况：EXIT_WINDOW_MS 内再按一次才退出
     */
    private fun handleBack() {
        when {
            binding.backgroundSettingsView.visibility == View.VISIBLE -> {
                showBackgroundSettings(false)
            }
            binding.permissionGuide.visibility == View.VISIBLE -> {
                finish()
            }
            binding.errorView.visibility == View.VISIBLE -> {
                hideError()
                val wvUrl = binding.webView.url
                // Only reloads when the WebView has no current page; otherwise the page behind the
                // overlay is shown again.
                if (wvUrl.isNullOrBlank()) loadStartUrl()
            }
            binding.webView.canGoBack() -> {
                binding.webView.goBack()
            }
            else -> {
                // Elapsed realtime is used because it cannot jump when the wall clock changes.
                val now = SystemClock.elapsedRealtime()
                // A press at 10000 ms records the time and shows the hint; a second one at 11500
                // ms is 1500 ms later, under 2000, so the activity finishes, while one at 12500 ms
                // would show the hint again and reset the window.
                if (now - lastBackAt < EXIT_WINDOW_MS) {
                    finish()
                } else {
                    lastBackAt = now
                    toast(getString(R.string.exit_hint))
                }
            }
        }
    }

    // ────────────────────── 权限引导 ──────────────────────

    private fun setupPermissionGuide() {
        // Loaded once here; requestNotificationPermission updates both this field and the stored
        // preference.
        notificationRequestedOnce = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getBoolean(PREF_NOTIF_REQUESTED_ONCE, false)
        binding.permEnableButton.setOnClickListener { requestNotificationPermission() }
        binding.permQuitButton.setOnClickListener { finish() }
        // Appends the device label from PushNotifications to the guide body text.
        binding.permVendorHint.text = getString(R.string.bg_guide_body) +
            "（当前机型：${PushNotifications.vendorLabel()}）"

        // 后台设置页：返回 + 三个可执行步骤。
        binding.bgBackButton.setOnClickListener { showBackgroundSettings(false) }
        binding.bgStepBatteryButton.setOnClickListener {
            PushNotifications.openBatteryOptimizationSettings(this)
        }
        binding.bgStepAutostartButton.setOnClickListener {
            PushNotifications.openVendorAppSettings(this)
        }
        binding.bgStepNotificationButton.setOnClickListener {
            requestNotificationPermission()
        }
    }

    private fun showBackgroundSettings(show: Boolean) {
        binding.backgroundSettingsView.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Statuses are re-read every time the page opens, and also in onResume while it stays
            // open.
            refreshBackgroundStatuses()
        }
    }

    /**
     * 刷新后台设置页的三步状态文字 + 颜色。
     *
     * 电池白名单和通知权限可以检测；应用自启动无法主动读取状态，只给出引导说明。
     */
    private fun refreshBackgroundStatuses() {
        // Battery exemption and notification state are read from the system here; the result
        // drives both the status text and its color.
        val batteryIgnoring = PushNotifications.isIgnoringBatteryOptimizations(this)
        binding.bgStepBatteryStatus.text = getString(
            if (batteryIgnoring) R.string.bg_status_done else R.string.bg_status_todo
        )
        binding.bgStepBatteryStatus.setTextColor(
            getColor(if (batteryIgnoring) R.color.itt_ok else R.color.itt_muted)
        )

        // 厂商页无法主动读取，只能提供引导说明。
        binding.bgStepAutostartStatus.text = getString(R.string.bg_status_vendor)
        binding.bgStepAutostartStatus.setTextColor(getColor(R.color.itt_muted))

        val notifEnabled = PushNotifications.areNotificationsEnabled(this)
        binding.bgStepNotificationStatus.text = getString(
            if (notifEnabled) R.string.bg_status_done else R.string.bg_status_todo
        )
        binding.bgStepNotificationStatus.setTextColor(
            getColor(if (notifEnabled) R.color.itt_ok else R.color.itt_muted)
        )
    }

    private fun requestNotificationPermission() {
        // 没有 POST_NOTIFICATIONS 运行时权限的系统，直接走系统通知设置。
        if (!PushNotifications.canRequestRuntimePermission()) {
            PushNotifications.openNotificationSettings(this)
            return
        }
        // 已经请求过、仍未授权且系统不会再弹窗（用户选了「不再询问」）时，改为跳系统通知设置页。
        if (notificationRequestedOnce &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            PushNotifications.openNotificationSettings(this)
            return
        }
        // The flag is saved before the dialog is launched, so the next press knows a request was
        // already made even if no result is delivered.
        notificationRequestedOnce = true
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit().putBoolean(PREF_NOTIF_REQUESTED_ONCE, true).apply()
        // The result lands in notificationPermissionLauncher, which re-runs updatePermissionGuide.
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun updatePermissionGuide() {
        val allowed = PushNotifications.areNotificationsEnabled(this)
        // The guide overlay is shown whenever notifications are off, and handleBack then finishes
        // the activity instead of navigating.
        binding.permissionGuide.visibility = if (allowed) View.GONE else View.VISIBLE
        // Tells PushManager the current state on every check, whether or not it changed.
        PushManager.get(application as App).onNotificationPermissionChanged(allowed)
    }

    // ────────────────────── URL 分流 ──────────────────────

    private fun handleNewWindow(message: Message, isUserGesture: Boolean): Boolean {
        // Pop-ups not started by a user gesture are refused by returning false.
        if (!isUserGesture) return false
        val transport = message.obj as? WebView.WebViewTransport ?: return false
        // The child WebView never displays anything; it exists only to catch the first navigation
        // of the new window.
        val child = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url?.toString().orEmpty()
                    if (url.isBlank()) return true
                    // The new window's URL is loaded in the main WebView when internal, or handed
                    // to another app otherwise.
                    routeUrl(url)
                    // Destroyed once its URL is routed; posted so it is not destroyed inside its own callback.
                    view?.let { binding.webView.post { it.destroy() } }
                    return true
                }
            }
        }
        // Hands the child to the waiting transport; sendToTarget lets WebView begin loading the
        // pop-up into it.
        transport.webView = child
        message.sendToTarget()
        return true
    }

    private fun routeUrl(url: String) {
        val uri = Uri.parse(url)
        // UrlPolicy decides the split: internal URLs stay in this WebView, and every other URL
        // goes to openExternal.
        if (UrlPolicy.INSTANCE.isInternal(uri)) {
            binding.webView.loadUrl(url)
        } else {
            openExternal(uri)
        }
    }

    private fun openExternal(uri: Uri) {
        val intent = when {
            // An intent: URL is parsed into a full Intent; a malformed one is logged and dropped
            // without any message to the user.
            uri.scheme.equals("intent", true) -> try {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    // 网页传入的 intent 只能打开可被浏览器调起的页面，不能指定组件
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } catch (e: Exception) {
                Log.w(TAG, "intent 协议解析失败: ${e.javaClass.simpleName}")
                return
            }
            else -> Intent(Intent.ACTION_VIEW, uri)
        }
        // Checks that some app can handle the intent before starting it; the catch still covers
        // the case where that app disappears in between.
        if (intent.resolveActivity(packageManager) != null) {
            try {
                // Added because the activity may be started from a WebView callback, and the
                // target app then opens in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (_: ActivityNotFoundException) {
                toast(getString(R.string.no_external_app))
            }
        } else {
            toast(getString(R.string.no_external_app))
        }
    }

    // ────────────────────── 文件选择 ──────────────────────

    private fun handleFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // A chooser that is still open is answered with null before the new callback takes its
        // place.
        pendingFileCallback?.onReceiveValue(null)
        pendingFileCallback = callback
        return try {
            // createIntent builds the picker intent from the page's accepted types and
            // multiple-selection flag.
            val intent = params.createIntent().apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            fileChooserLauncher.launch(intent)
            true
        } catch (_: ActivityNotFoundException) {
            // No picker app exists; returning false here means the callback is never answered by
            // this method.
            pendingFileCallback = null
            toast(getString(R.string.no_external_app))
            false
        }
    }

    // ────────────────────── 下载 ──────────────────────

    private fun handleDownload(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // DownloadManager cannot fetch blob: or data: URLs, so these are refused with a message.
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            toast(getString(R.string.download_unavailable))
            return
        }
        val fileName = guessFileName(url, contentDisposition, mimeType)
        // Cookies, user agent and referer are copied into the request so the download server sees
        // the same session as the page.
        val cookies = CookieManager.getInstance().getCookie(url)
        val referer = binding.webView.url ?: "https://app.service.example"
        val request = DownloadRequest(url, fileName, mimeType, userAgent, cookies, referer)
        // The storage permission is only requested on Android 9 and lower; newer versions can
        // write to the public Downloads folder without it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = request
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        enqueueDownload(request)
    }

    private fun enqueueDownload(download: DownloadRequest) {
        try {
            val manager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(download.url)).apply {
                setMimeType(download.mimeType)
                setTitle(download.fileName)
                setDescription(getString(R.string.download_description))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Metered networks are allowed, but the download will not run while roaming.
                setAllowedOverMetered(true)
                setAllowedOverRoaming(false)
                download.userAgent?.let { addRequestHeader("User-Agent", it) }
                download.cookie?.let { addRequestHeader("Cookie", it) }
                download.referer?.let { addRequestHeader("Referer", it) }
                // Saved under the public Downloads folder using the name from guessFileName.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, download.fileName)
            }
            manager.enqueue(request)
            toast(getString(R.string.download_started))
        } catch (e: Exception) {
            Log.w(TAG, "下载入队失败: ${e.javaClass.simpleName}")
            toast(getString(R.string.download_unavailable))
        }
    }

    private fun guessFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        val contentName = contentDisposition?.let { header ->
            when {
                header.isBlank() -> null
                else -> {
                    // The encoded filename* form is tried first; if decoding fails, the trimmed
                    // raw text is used.
                    val rfc = Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE)
                    rfc.find(header)?.groupValues?.get(1)?.let { encoded ->
                        runCatching { URLDecoder.decode(encoded.trim(), "UTF-8") }.getOrDefault(encoded.trim())
                    } ?: run {
                        (Regex("filename=\"([^\"]+)\"", RegexOption.IGNORE_CASE).find(header)
                            ?: Regex("filename=([^;]+)", RegexOption.IGNORE_CASE).find(header))
                            ?.groupValues?.get(1)?.trim()?.trim('"')
                    }
                }
            }
        }
        // A blank or missing header name falls back to URLUtil's guess, then to "download".
        val rawName = contentName?.takeUnless { it.isBlank() }
            ?: URLUtil.guessFileName(url, contentDisposition, mimeType) ?: "download"
        // Drops everything from the first '?' on, so a guessed name carrying a query string keeps
        // only its path part.
        val noQuery = rawName.substringBefore('?').ifBlank { "download" }
        // Characters not allowed in file names become underscores, so "a/b:c.txt" becomes
        // "a_b_c.txt".
        val sanitized = noQuery.replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), "_").trim()
        val base = sanitized.ifBlank { "download" }
        // A name without a dot gets an extension from the MIME type, so "report" with
        // application/pdf becomes "report.pdf"; an unknown type adds ".bin".
        val withExt = if ('.' in base) base
        else base + "." + (
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
        )
        // The name is cut to 120 characters, which can cut off the extension on very long names.
        return withExt.take(120)
    }

    private fun parseFileChooserResult(resultCode: Int, intent: Intent?): Array<Uri>? {
        // Cancelled or empty results give null, which tells the WebView nothing was picked.
        if (resultCode != RESULT_OK || intent == null) return null
        // Multiple selections come through clipData and win over the single data URI; items
        // without a URI are skipped.
        val clipUris = intent.clipData?.let { clip ->
            (0 until clip.itemCount).mapNotNull { index -> clip.getItemAt(index).uri }
        }.orEmpty()
        if (clipUris.isNotEmpty()) return clipUris.toTypedArray()
        return intent.data?.let { arrayOf(it) }
    }

    /**
     * 优先把能直接读取的原始 URI 交给 WebView；都读不了时复制到缓存目录，
     * 再通过 FileProvider 交出去。
     */
    private fun prepareFileChooserUris(uris: Array<Uri>?): Array<Uri>? {
        if (uris == null) return null
        val candidates = uris.filterNotNull()
        if (candidates.isEmpty()) return null
        // If any URI is readable, only the readable ones are passed on and the unreadable ones are
        // dropped without being copied.
        val readable = candidates.filter { canReadFileChooserUri(it) }
        if (readable.isNotEmpty()) {
            readable.forEach { grantFileUriToWebView(it) }
            return readable.toTypedArray()
        }
        // Reached only when none could be read; if copying fails too, the original array is
        // returned unchanged.
        val copied = candidates.mapNotNull { copyFileChooserUriToCache(it) }.toTypedArray()
        return if (copied.isNotEmpty()) copied else uris
    }

    private fun canReadFileChooserUri(uri: Uri): Boolean {
        return try {
            // Opens and immediately closes a stream; a null stream or any exception counts as
            // unreadable.
            contentResolver.openInputStream(uri)?.use { true } ?: false
        } catch (e: Exception) {
            Log.w(TAG, "原始文件 URI 无法读取：$uri", e)
            false
        }
    }

    private fun copyFileChooserUriToCache(uri: Uri): Uri? {
        return try {
            val mimeType = contentResolver.getType(uri) ?: ""
            // Takes the display name's last extension if it is 1 to 8 lowercase letters or digits,
            // so "Photo.JPEG" gives "jpeg" and "a.tar.gz" gives "gz".
            val nameExt = (queryDisplayName(uri) ?: "").substringAfterLast('.', "").lowercase()
                .takeIf { Regex("[a-z0-9]{1,8}").matches(it) } ?: ""
            val mimeExt = (MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "").lowercase()
            // With no usable name extension the MIME type's extension is used, e.g. image/png
            // gives "png"; when both are missing "jpg" is used.
            val ext = nameExt.ifBlank { mimeExt }.ifBlank { "jpg" }
            val dir = File(cacheDir, "web_uploads").apply { mkdirs() }
            // Millisecond time plus nanoTime keeps names distinct when several files are copied in
            // one pick.
            val file = File(dir, "upload_${System.currentTimeMillis()}_${System.nanoTime()}.$ext")
            val input = contentResolver.openInputStream(uri) ?: return null
            input.use { FileOutputStream(file).use { output -> input.copyTo(output) } }
            // An empty copy is deleted and treated as a failure so the page never receives a
            // zero-byte file.
            if (file.length() <= 0L) {
                file.delete()
                return null
            }
            // The authority must match the FileProvider declared as the package name plus
            // ".fileprovider".
            val cacheUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            grantFileUriToWebView(cacheUri)
            cacheUri
        } catch (e: Exception) {
            Log.w(TAG, "文件选择结果转换为缓存文件失败", e)
            null
        }
    }

    private fun queryDisplayName(uri: Uri): String? {
        return try {
            // Reads column 0 of the first row, which is the display name because only that column
            // was requested.
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun grantFileUriToWebView(uri: Uri) {
        // The WebView provider package is looked up at run time; when none is reported, no
        // permission is granted and the URI is still returned by the caller.
        val webViewPackage = WebView.getCurrentWebViewPackage()?.packageName ?: return
        try {
            grantUriPermission(webViewPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (e: Exception) {
            Log.w(TAG, "授予 WebView 文件读取权限失败：$webViewPackage", e)
        }
    }

    // ────────────────────── 推送 ──────────────────────

    private fun setupPushManager() {
        val app = application as App
        // The handler is set before start, so clicks are handled from the moment push delivery
        // begins.
        PushManager.get(app).setNotificationClickHandler { payload ->
            handleNotificationIntentFromPayload(payload)
        }
        PushManager.get(app).start()
    }

    private fun handleNotificationIntent(intent: Intent?) {
        val targetUrl = intent?.getStringExtra(EXTRA_TARGET_URL) ?: return
        // Both the short target "messages" and any URL containing the inbox path open the inbox;
        // every other target is ignored.
        if (targetUrl == "messages" || targetUrl.contains("/console?view=messages")) {
            openInbox()
        }
    }

    private fun handleNotificationIntentFromPayload(payload: PushPayload) {
        // Same inbox test as handleNotificationIntent, applied to a payload delivered through
        // PushManager instead of an Intent.
        if (payload.url.contains("/console?view=messages") || payload.url == "messages") {
            openInbox()
        }
    }

    private fun openInbox() {
        binding.webView.loadUrl("https://app.service.example/console?view=messages")
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Intent extra read by handleNotificationIntent to pick the page a notification opens.
         */
        const val EXTRA_TARGET_URL = "target_url"
        /** 外部入口跳转到"后台运行设置"页的 Intent action。 */
        const val ACTION_BG_SETTINGS = "cn.solrara.cloud.ACTION_BG_SETTINGS"
        /** 双击返回退出的时间窗口。 */
        const val EXIT_WINDOW_MS = 2_000L
        const val TAG = "MainActivity"
        /**
         * Preference file and key that persist notificationRequestedOnce across launches.
         */
        const val PREFS_NAME = "yuan_tou_permission"
        const val PREF_NOTIF_REQUESTED_ONCE = "notification_requested_once"
    }
}
