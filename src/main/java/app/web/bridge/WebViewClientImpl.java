/*
 * Routes WebView navigation and load events to four callbacks. URLs that UrlPolicy marks internal
 * load inside the WebView, and everything else goes to onOpenExternal. Page start and finish URLs
 * are passed straight through. Main-frame load errors and every SSL error are reported through the
 * single onMainFrameError callback as a code, a message and a URL.
 */
package app.web.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class WebViewClientImpl extends WebViewClient {
    private final Function1 onOpenExternal;
    private final Function1 onPageFinishedCb;
    private final Function1 onPageStartedCb;
    private final Function3 onMainFrameError;

    public WebViewClientImpl(Function1 onPageStartedCb, Function1 onPageFinishedCb, Function3 onMainFrameError, Function1 onOpenExternal) {
        super();
        this.onPageStartedCb = onPageStartedCb;
        this.onPageFinishedCb = onPageFinishedCb;
        this.onMainFrameError = onMainFrameError;
        this.onOpenExternal = onOpenExternal;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (UrlPolicy.INSTANCE.isInternal(uri)) {
            // False lets the WebView load the URL itself; the true below cancels the load after
            // handing the URI off, which also covers non-web schemes such as mailto, since
            // isInternal rejects them.
            return false;
        }
        this.onOpenExternal.invoke(uri);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
        // The older string-based overload; the URL is parsed so that the same policy applies.
        Uri uri = Uri.parse(urlStr);
        if (UrlPolicy.INSTANCE.isInternal(uri)) {
            return false;
        }
        onOpenExternal.invoke(uri);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        this.onPageFinishedCb.invoke(url);
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        this.onPageStartedCb.invoke(url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures, such as images or scripts, are ignored, so only failures of the
        // page itself reach the callback.
        if (!request.isForMainFrame()) {
            return;
        }
        CharSequence description = error.getDescription();
        String descStr = description != null ? description.toString() : "";
        Uri url = request.getUrl();
        String urlStr = url != null ? url.toString() : "";
        this.onMainFrameError.invoke(error.getErrorCode(), descStr, urlStr);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling fails the load instead of proceeding. The callback then gets code -1 and a
        // message holding the numeric primary error, for example "SSL: 3", and a missing URL is
        // sent as an empty string.
        handler.cancel();
        String msg = "SSL: " + error.getPrimaryError();
        String url = error.getUrl();
        if (url == null) {
            url = "";
        }
        this.onMainFrameError.invoke(-1, msg, url);
    }
}
