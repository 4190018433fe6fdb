package cn.solrara.cloud.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * 下拉刷新容器：只有滚动宿主（WebView）已滚到顶部时才允许下拉。
 * WebView 的滚动不一定反映在直接子 View 上，所以由 [setScrollHost] 指定判断对象。
 */
class WebSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwipeRefreshLayout(context, attrs) {

    private var scrollHost: View? = null

    fun setScrollHost(view: View) {
        scrollHost = view
    }

    override fun canChildScrollUp(): Boolean {
        val host = scrollHost ?: return super.canChildScrollUp()
        return host.canScrollVertically(-1) || host.scrollY > 0
    }
}
