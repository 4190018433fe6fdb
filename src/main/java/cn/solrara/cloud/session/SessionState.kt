package cn.solrara.cloud.session

/** WebView 会话的登录态：[LoggedIn]、[LoggedOutState]（401/403）或 [UnknownState]（查询失败等）。 */
sealed class SessionState

object LoggedOutState : SessionState()

object UnknownState : SessionState()
