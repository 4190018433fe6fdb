package compat

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build

/** 以固定 id 启动前台服务；API 34+ 需声明前台服务类型（SPECIAL_USE）。 */
object ForegroundNotifier {
    private const val NOTIFICATION_ID = 19457

    fun start(service: Service, notification: Notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            service.startForeground(NOTIFICATION_ID, notification)
        }
    }
}
