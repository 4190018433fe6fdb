package cn.solrara.cloud.session

/**
 * 已登录状态，携带当前 WebView 会话的用户 id。
 */
data class LoggedIn(
    val userId: Long,
) : SessionState()
