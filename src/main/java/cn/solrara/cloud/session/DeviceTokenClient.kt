/*
 * Calls one fixed origin's push-device endpoints over plain HttpURLConnection while sharing the
 * WebView's session cookies. Each request built by open() carries the cookie string CookieManager
 * holds for that origin, when there is one. The CSRF fetch writes the response's Set-Cookie
 * headers back into CookieManager, so later requests send the same session. disable and register
 * must first obtain a token from fetchCsrf, which open() sends as X-CSRF-Token;
 * unbindWithDeviceSecret relies on the device secret instead. Failures are logged by exception
 * class name only and turned into 0, null or UnknownState rather than thrown.
 */
package cn.solrara.cloud.session

import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 通过独立的 HttpURLConnection 调用推送设备相关接口，
 * 复用 `CookieManager` 中该 origin 的 cookie，写操作额外携带 CSRF token。
 */
object DeviceTokenClient {

    private const val TAG = "DeviceTokenClient"

    private const val ORIGIN = "https://app.service.example"

    /** 从 CookieManager 读取当前 origin 的 cookie 字串；没有 cookie 时返回 null。 */
    private fun cookieHeader(): String? =
        CookieManager.getInstance().getCookie(ORIGIN)

    /**
     * 请求前先拿 CSRF（同源 GET `/api/csrf`），失败返回 null。
     */
    private fun fetchCsrf(): String? {
        // With a GET and no body, open() only configures the connection, so network errors surface
        // at responseCode inside the try below.
        val conn = open("$ORIGIN/api/csrf", "GET", null)
        return try {
            when (conn.responseCode) {
                200 -> {
                    // Cookies are stored before the body is parsed, so cookies sent with the token
                    // are kept even if parsing below throws.
                    persistSetCookies(conn)
                    // A missing or blank csrf_token gives null, which callers treat the same as a
                    // failed request.
                    JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
                        .optString("csrf_token", "").takeIf { it.isNotBlank() }
                }
                else -> null
            }
        } catch (exc: Exception) {
            Log.w(TAG, "fetchCsrf 失败: ${exc.javaClass.simpleName}")
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * When body is non-null this also writes it, which opens the connection, so the POST callers
     * wrap this call in its own try.
     */
    private fun open(url: String, method: String, body: String?, csrf: String? = null): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Both timeouts are in milliseconds: 8 seconds to connect and 8 seconds between reads.
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "ChatCloudApp/1.0.8")
        cookieHeader()?.let { conn.setRequestProperty("Cookie", it) }
        // Headers must be set before the body is written: writing connects, and a header set
        // after that throws IllegalStateException.
        csrf?.let { conn.setRequestProperty("X-CSRF-Token", it) }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        return conn
    }

    /**
     * HttpURLConnection 不会把响应里的 `Set-Cookie` 写回 `CookieManager`，
     * 这里逐条写回，使后续请求携带同一份会话 cookie。
     *
     * `Set-Cookie` 头名按大小写不敏感匹配。
     */
    private fun persistSetCookies(conn: HttpURLConnection) {
        val manager = CookieManager.getInstance()
        // headerFields maps each header name to all of its values, so several Set-Cookie lines are
        // each stored on their own.
        val headerFields = conn.headerFields
        headerFields.forEach { (key, values) ->
            if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                values.forEach { manager.setCookie(ORIGIN, it) }
            }
        }
        // key 为 null 的头行中以 `itt_` 开头的 cookie 也一并写回。
        headerFields[null]?.forEach { line ->
            if (line.contains('=') && line.lowercase().startsWith("itt_")) {
                manager.setCookie(ORIGIN, line)
            }
        }
    }

    /** 读取当前登录用户。 */
    fun currentUserState(): SessionState {
        val conn = open("$ORIGIN/api/me", "GET", null)
        return try {
            when (conn.responseCode) {
                200 -> {
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                    val obj = JSONObject(body)
                    // Example: {"user":{"id":42}} gives LoggedIn(42); a missing user object, a
                    // missing id or an id of 0 ends up non-positive and gives UnknownState, not a
                    // logout.
                    val userId = obj.optJSONObject("user")?.optLong("id", -1L) ?: -1L
                    if (userId > 0) LoggedIn(userId) else UnknownState
                }
                // Only 401 and 403 count as a definite logout; other statuses such as 500 stay
                // unknown.
                401, 403 -> LoggedOutState
                else     -> UnknownState
            }
        } catch (exc: Exception) {
            Log.w(TAG, "currentUserState 失败: ${exc.javaClass.simpleName}")
            UnknownState
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 请求服务端停用当前设备的远程通知。返回 HTTP 状态，0 表示未拿到 CSRF 或请求失败。
     */
    fun disable(installId: String): Int {
        // No request is sent without a token; 0 can never be a real HTTP status, so callers can
        // tell this case apart.
        val csrf = fetchCsrf() ?: return 0
        val body = JSONObject()
        body.put("app_install_id", installId)
        val conn = try {
            open("$ORIGIN/api/native/push/device/disable", "POST", body.toString(), csrf)
        } catch (exc: Exception) {
            Log.w(TAG, "disable 失败: ${exc.javaClass.simpleName}")
            return 0
        }
        return try {
            // Only the status is returned; the response body is never read.
            conn.responseCode
        } catch (exc: Exception) {
            Log.w(TAG, "disable 失败: ${exc.javaClass.simpleName}")
            0
        } finally {
            conn.disconnect()
        }
    }

    fun register(
        installId: String,
        provider: String,
        token: String,
        appVersion: String,
    ): PushRegisterResult {
        // Same CSRF requirement as disable; a missing token returns code 0 with no secret.
        val csrf = fetchCsrf() ?: return PushRegisterResult(0, null)
        val body = JSONObject().apply {
            put("app_install_id", installId)
            put("provider", provider)
            put("push_token", token)
            put("platform", "android")
            put("app_version", appVersion)
        }
        val conn = try {
            open("$ORIGIN/api/native/push/device/register", "POST", body.toString(), csrf)
        } catch (exc: Exception) {
            Log.w(TAG, "register 失败: ${exc.javaClass.simpleName}")
            return PushRegisterResult(0, null)
        }
        return try {
            val code = conn.responseCode
            // The secret is read only for 2xx; a body that is not JSON or has no non-blank
            // device_secret yields the real code with a null secret instead of failing the whole
            // call.
            val secret = if (code in 200..299) {
                runCatching {
                    JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
                        .optString("device_secret", "").takeIf { it.isNotBlank() }
                }.getOrNull()
            } else {
                null
            }
            PushRegisterResult(code, secret)
        } catch (exc: Exception) {
            Log.w(TAG, "register 失败: ${exc.javaClass.simpleName}")
            PushRegisterResult(0, null)
        } finally {
            conn.disconnect()
        }
    }

    /** 查询当前设备绑定状态；返回 null 表示请求失败或非 200。 */
    fun status(installId: String): JSONObject? {
        // The install id is URL-encoded so characters such as & or spaces cannot break the query
        // string.
        val url = "$ORIGIN/api/native/push/device/status?app_install_id=" +
            URLEncoder.encode(installId, "UTF-8")
        val conn = open(url, "GET", null)
        return try {
            when (conn.responseCode) {
                200 -> {
                    val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                    JSONObject(body)
                }
                else -> null
            }
        } catch (exc: Exception) {
            Log.w(TAG, "status 失败: ${exc.javaClass.simpleName}")
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 使用 device secret 解绑，不需要 CSRF。返回 HTTP 状态，0 表示请求失败。
     */
    fun unbindWithDeviceSecret(installId: String, deviceSecret: String): Int {
        val body = JSONObject().apply {
            put("app_install_id", installId)
            put("device_secret", deviceSecret)
        }
        val conn = try {
            // No csrf argument is passed, so the request carries only cookies plus the secret in
            // the body.
            open("$ORIGIN/api/native/push/device/unbind", "POST", body.toString())
        } catch (exc: Exception) {
            Log.w(TAG, "unbind 失败: ${exc.javaClass.simpleName}")
            return 0
        }
        return try {
            conn.responseCode
        } catch (exc: Exception) {
            Log.w(TAG, "unbind 失败: ${exc.javaClass.simpleName}")
            0
        } finally {
            conn.disconnect()
        }
    }
}
