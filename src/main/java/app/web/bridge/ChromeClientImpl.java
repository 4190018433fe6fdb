/*
 * Adapts WebView chrome events to three function callbacks supplied at construction, boxing the
 * arguments for each call and unboxing the Boolean results that the framework expects.
 */
package app.web.bridge;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ChromeClientImpl extends WebChromeClient {
    private final Function1 onProgress;
    private final Function2 onFileChooser;

    private final Function2 onNewWindow;

    public ChromeClientImpl(Function1 onProgress, Function2 onFileChooser, Function2 onNewWindow) {
        super();
        this.onProgress = onProgress;
        this.onFileChooser = onFileChooser;
        this.onNewWindow = onNewWindow;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning true tells WebView that the callback will create the new window and send
        // resultMsg with it; false declines the popup. A null result fails on unboxing.
        return ((Boolean)this.onNewWindow.invoke(resultMsg, Boolean.valueOf(isUserGesture))).booleanValue();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        this.onProgress.invoke(Integer.valueOf(newProgress));
    }

    @Override // android.webkit.WebChromeClient
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // True means the callback takes ownership of filePathCallback and must call onReceiveValue
        // later, passing null to cancel.
        return ((Boolean)this.onFileChooser.invoke(filePathCallback, fileChooserParams)).booleanValue();
    }
}
