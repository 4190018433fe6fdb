package cn.solrara.cloud.session

import android.content.Context
import java.util.UUID

/** 安装实例 id：首次调用时生成随机 UUID 并存入私有 SharedPreferences，之后恒定不变。 */
object InstallIdProvider {
    private const val PREFS = "yuan_tou_install"
    private const val KEY_ID = "install_id"

    @Synchronized
    fun require(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_ID, id).apply()
        return id
    }
}
