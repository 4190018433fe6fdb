/*
 * Performs one blocking GET of the inbox endpoint and turns its JSON reply into an InboxSnapshot.
 * fetch takes a connection from open, which adds the WebView cookies for origin, then parses both
 * arrays through the helpers. Once open returns, failures come back as snapshots, not exceptions,
 * and every path disconnects.
 */
package cn.solrara.cloud.notify

import android.util.Log
import android.webkit.CookieManager
import cn.solrara.cloud.session.DeviceTokenClient
import cn.solrara.cloud.session.SessionState
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 一次收件箱轮询——阻塞调用，只读（GET），请求带上 WebView 的 Cookie。
 * 瞬时失败吞成 code=0（见 [InboxSnapshot]）；401/403 由调用方判为没会话。
 */
class InboxPoller {

    /**
     * Serves both as the request base URL and as the key for the cookie lookup in open.
     */
    private val origin = "https://app.service.example"

    /** 取收件箱通知快照。未登录/会话失效由 code=401/403（.unauthorized）交给调用方判。 */
    fun fetch(afterId: Long, limit: Int = 100): InboxSnapshot {
        val conn = open("$origin/api/inbox/messages?after_id=$afterId&limit=$limit")
        return try {
            val code = conn.responseCode
            // Non-2xx keeps its status so callers can tell 401/403 apart; the finally block still
            // disconnects after this early return.
            if (code !in 200..299) return InboxSnapshot(code, 0L, emptyList(), emptyList(), null)
            val body = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(body)
            // A reply with ok false or missing keeps its 2xx code, so the snapshot reports ok with
            // empty lists and latest id 0.
            if (!json.optBoolean("ok", false)) return InboxSnapshot(code, 0L, emptyList(), emptyList(), null)
            val messages = parseMessages(json.optJSONArray("messages"))
            val requests = parseFriendRequests(json.optJSONArray("friend_requests"))
            // Missing, zero or negative values become null; 30000 stays 30000.
            val pollMs = json.optLong("notify_poll_ms", 0L).takeIf { it > 0 }
            InboxSnapshot(code, json.optLong("latest_id", 0L), messages, requests, pollMs)
        } catch (e: Exception) {
            Log.w(TAG, "收件箱轮询失败：${e.javaClass.simpleName}")
            // Code 0 lies outside 200..299 and is not 401/403, so the snapshot is neither ok nor
            // unauthorized.
            InboxSnapshot(0, 0L, emptyList(), emptyList(), null)
        } finally {
            conn.disconnect()
        }
    }

    // 缺/非法 id 丢行；status 非 accepted/rejected 即 pending。
    private fun parseMessages(arr: JSONArray?): List<InboxMessage> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optLong("id", 0L)
                // A missing id defaults to 0, so it is dropped like any non-positive id.
                if (id <= 0L) continue
                add(
                    InboxMessage(
                        id = id,
                        peerNick = o.optString("peer_nick", ""),
                        typeText = o.optString("type_text", ""),
                    ),
                )
            }
        }
    }

    private fun parseFriendRequests(arr: JSONArray?): List<FriendRequestItem> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optLong("id", 0L)
                if (id <= 0L) continue
                // Empty or unknown status counts as pending.
                val status = o.optString("status", "")
                add(
                    FriendRequestItem(
                        id = id,
                        peerNick = o.optString("peer_nick", ""),
                        pending = status != "accepted" && status != "rejected",
                    ),
                )
            }
        }
    }

    /** 当前会话态，委托给 [DeviceTokenClient]。 */
    fun currentUserState(): SessionState = DeviceTokenClient.currentUserState()

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "YuanTouApp/1.0.8")
        // When the WebView holds no cookie for origin, the request goes without a Cookie header.
        val cookie = CookieManager.getInstance().getCookie(origin)
        if (cookie != null) conn.setRequestProperty("Cookie", cookie)
        return conn
    }

    private companion object {
        const val TAG = "InboxPoller"
    }
}
