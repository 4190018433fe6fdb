package cn.solrara.cloud.session

/**
 * `code` 为 HTTP 状态，0 表示未拿到 CSRF 或请求失败；2xx 时才解析 `device_secret`。
 */
data class PushRegisterResult(
    val code: Int,
    val deviceSecret: String?,
)
