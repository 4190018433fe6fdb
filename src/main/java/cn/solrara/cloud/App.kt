package cn.solrara.cloud

import android.app.Application
import cn.solrara.cloud.push.ForegroundTracker

/** 应用入口：登记前台跟踪，供通知服务判断是否在前台。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(ForegroundTracker)
    }
}
