package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.RequiresApi

/** API 34+ 的前台服务启动：须声明前台服务类型（SPECIAL_USE），id 与旧路径相同。 */
@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
object ForegroundNotifier {
    const val NOTIFICATION_ID = 19457

    fun start(service: Service, notification: Notification) {
        service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }
}
