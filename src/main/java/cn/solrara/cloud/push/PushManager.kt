package cn.solrara.cloud.push

import cn.solrara.cloud.App
import cn.solrara.cloud.notify.LocalNotifyController
import cn.solrara.cloud.push.binding.BindingScheduler
import cn.solrara.cloud.push.binding.PrefsBindingStore
import cn.solrara.cloud.push.binding.PushBindingStateMachine
import cn.solrara.cloud.push.binding.SessionBindingApi
import cn.solrara.cloud.session.DeviceTokenClient
import cn.solrara.cloud.session.LoggedOutState
import cn.solrara.cloud.session.SessionState
import cn.solrara.cloud.session.UnknownState
import kotlin.concurrent.thread

/**
 * 推送的总装配：把推送绑定状态机（[PushBindingStateMachine]）与本地通知服务开关
 * （[LocalNotifyController]）接到同一份登录态 / 通知权限输入上。每个进程一个实例，见 [get]。
 *
 * 厂商推送 SDK 不在本项目内：接入时由其回调 [onPushToken] 交出 token，[onNotificationClicked] 交出点击。
 */
class PushManager private constructor(private val app: App) {

    companion object {
        /** 退出登录时阻塞停用的最长等待。 */
        private const val DISABLE_TIMEOUT_MS = 10_000L

        @Volatile private var instance: PushManager? = null

        fun get(app: App): PushManager =
            instance ?: synchronized(this) { instance ?: PushManager(app).also { instance = it } }
    }

    private val stateMachine = PushBindingStateMachine(
        SessionBindingApi(),
        PrefsBindingStore(app),
        BindingScheduler(),
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "",
    )
    private val localNotify = LocalNotifyController(app)

    @Volatile private var clickHandler: ((PushPayload) -> Unit)? = null

    /** 上次交给两方的登录态。 */
    private var lastState: SessionState? = null

    /** 启动状态机，并查询一次登录态交给两方。 */
    fun start() {
        stateMachine.start(PushNotifications.areNotificationsEnabled(app))
        refreshAuthState()
    }

    /** 在后台线程重新查询登录态（网络请求不能在主线程）；页面加载完成时也调用，以接上页内登录。 */
    fun refreshAuthState() {
        thread(name = "push-auth-state") { handOn(DeviceTokenClient.currentUserState()) }
    }

    /**
     * 与上次交出的不同时才交给两方：普通的页面加载既不推进绑定代次，也不重启通知轮询。
     * 未知态两方都不处理，不计为交出。
     */
    @Synchronized
    private fun handOn(state: SessionState) {
        if (state == UnknownState || state == lastState) return
        lastState = state
        stateMachine.onAuthState(state)
        localNotify.onAuthState(state)
    }

    /**
     * 退出登录前的阻塞停用（会阻塞调用线程，最多 [DISABLE_TIMEOUT_MS]）。
     * 服务端确认停用后两方才转为未登录；返回是否确认成功。
     */
    fun stop(): Boolean {
        val ok = stateMachine.disableBlocking(DISABLE_TIMEOUT_MS)
        if (ok) handOn(LoggedOutState)
        return ok
    }

    fun onNotificationPermissionChanged(enabled: Boolean) {
        stateMachine.onNotificationPermissionChanged(enabled)
        localNotify.onNotificationPermissionChanged(enabled)
    }

    fun setNotificationClickHandler(handler: (PushPayload) -> Unit) {
        clickHandler = handler
    }

    /** 推送 SDK 回调：新的设备 token。 */
    fun onPushToken(token: PushToken) {
        stateMachine.setToken(token)
    }

    /** 推送 SDK 回调：用户点了推送通知。 */
    fun onNotificationClicked(payload: PushPayload) {
        clickHandler?.invoke(payload)
    }
}
