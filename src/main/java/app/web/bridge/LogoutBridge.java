/*
 * Object exposed to page JavaScript; each annotated method forwards to one of three handlers given
 * at construction and adds no logic of its own.
 */
package app.web.bridge;

import android.webkit.JavascriptInterface;

import kotlin.jvm.functions.Function0;

/**
 * 注入 WebView 的 JS 接口，转发登出与后台设置事件
 * 1) onLogoutIntent() -> boolean
 * 2) onLogoutBlocked() -> void
 * 3) openBackgroundSettings() -> void
 */
public final class LogoutBridge {
    private final Function0 logoutIntentHandler;
    private final Function0 logoutBlockedHandler;
    private final Function0 openSettingsHandler;

    public LogoutBridge(Function0 intentHandler, Function0 blockedHandler, Function0 settingsHandler) {
        super();
        this.logoutIntentHandler = intentHandler;
        this.logoutBlockedHandler = blockedHandler;
        this.openSettingsHandler = settingsHandler;
    }

    /**
     * JavaScript interface methods run on a WebView background thread, not the main thread, so
     * handlers must not touch views directly.
     */
    @JavascriptInterface
    public final void onLogoutBlocked() {
        this.logoutBlockedHandler.invoke();
    }

    @JavascriptInterface
    public final boolean onLogoutIntent() {
        // The handler's Boolean is unboxed and returned to JavaScript as a plain boolean.
        return ((Boolean)this.logoutIntentHandler.invoke()).booleanValue();
    }

    @JavascriptInterface
    public final void openBackgroundSettings() {
        this.openSettingsHandler.invoke();
    }
}
