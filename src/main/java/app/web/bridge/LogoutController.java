/*
 * Direct logout intents run disableOnce synchronously. A blocked logout shows a retry dialog on
 * the main thread, and its retry button starts a background loop of up to three disableOnce
 * attempts, each after a 1, 2 or 4 second wait. The loop's result is posted back to the main
 * thread, which either submits the page's logout form or shows a toast. inFlight is shared by both
 * paths, so a direct intent is refused while a retry is running.
 */
package app.web.bridge;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * 处理退出逻辑：监听 Web->Native 退出事件，失败时在后台线程按退避间隔重试禁用。
 *
 * 线程模型：
 *  - CAS(false->true) 为闸门；
 *  - 后台单线程执行退避重试；
 *  - 完成时回到主线程提交退出表单或提示失败。
 */
public final class LogoutController {
    private final AppCompatActivity activity;
    private final WebView webView;
    private final Function0 disableOnce;
    private final ExecutorService executor;
    private final Handler mainHandler;
    private final AtomicBoolean inFlight;
    @Deprecated
    public static final String TAG = "LogoutController";

    private static final LogoutControllerCompanion Companion = new LogoutControllerCompanion(null);

    public LogoutController(AppCompatActivity activity, WebView webView, Function0 disableOnce) {
        super();
        this.activity = activity;
        this.webView = webView;
        this.disableOnce = disableOnce;
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.inFlight = new AtomicBoolean(false);
    }

    public final boolean onLogoutIntent() {
        // Returns false without calling disableOnce whenever a retry loop or another direct call
        // holds the gate.
        if (!this.inFlight.compareAndSet(false, true)) {
            Log.w(TAG, "重复触发退出，忽略本次");
            return false;
        }
        try {
            return ((Boolean)this.disableOnce.invoke()).booleanValue();
        } finally {
            // Released in finally so that an exception from disableOnce still reopens the gate.
            this.inFlight.set(false);
        }
    }

    public final void onLogoutBlocked() {
        this.mainHandler.post(new LogoutTask(this, 1));
    }

    public final void shutdown() {
        // shutdownNow interrupts a sleeping retry; the loop then exits with done still false, so
        // the failure toast is still posted.
        executor.shutdownNow();
    }

    public static void runOnLogoutBlocked(LogoutController logoutController) {
        logoutController.showRetryDialog();
    }

    private final void retryDisable() {
        if (!this.inFlight.compareAndSet(false, true)) {
            return;
        }
        this.executor.execute(new LogoutTask(this, 0));
    }

    public static void runRetryDisable(LogoutController controller) {
        // In the worst case all three attempts fail after about 7 seconds of waiting plus call
        // time; if the second attempt succeeds, the waiting totals 3 seconds.
        long[] backoffFixed = {1000L, 2000L, 4000L};
        Ref.BooleanRef done = new Ref.BooleanRef();
        for (int idx = 0; idx < 3; idx++) {
            long sleepMs = backoffFixed[idx];
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, for example after shutdownNow, and stops retrying;
                // done.element keeps whatever it was last set to.
                Thread.currentThread().interrupt();
                break;
            }
            done.element = (Boolean) controller.disableOnce.invoke();
            if (done.element) {
                break;
            }
        }
        // The gate opens before the result is posted, so a new intent or retry may start before
        // the toast or the form submit runs.
        controller.inFlight.set(false);
        // done is a Ref so the lambda can read what the loop set; the result goes back to the main
        // looper because the UI work must run there.
        controller.mainHandler.post(() -> notifyRetryResult(done, controller));
    }

    private final void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("退出失败");
        builder.setMessage("网络异常，未能停用推送绑定。请重试退出。");
        RetryClickListener listener = new RetryClickListener(this);
        builder.setPositiveButton("重试", listener);
        builder.setNegativeButton("取消", null);
        builder.setCancelable(false);
        builder.create().show();
    }

    public static void onRetryClicked(LogoutController controller, DialogInterface dialog, int which) {
        controller.retryDisable();
    }

    public static void notifyRetryResult(Ref.BooleanRef ok, LogoutController controller) {
        if (ok.element) {
            controller.submitLogoutForm();
        } else {
            Toast.makeText(controller.activity, "仍无法退出，请检查网络后重试", Toast.LENGTH_LONG).show();
        }
    }

    private final void submitLogoutForm() {
        // The guard makes the call a no-op if the page has not defined that function; the
        // JavaScript result is discarded.
        this.webView.evaluateJavascript("window.__ytSubmitLogout && window.__ytSubmitLogout()", null);
    }
}
