/*
 * Runs one LocalNotifyService tick, then reposts itself on the service's handler after the delay
 * that the tick returns.
 */
package cn.solrara.cloud.notify;

import android.os.Handler;
import android.util.Log;
import kotlin.jvm.internal.Intrinsics;

public final class PollTask implements Runnable {
  final LocalNotifyService service;

  public PollTask(LocalNotifyService service) {
    super();
    this.service = service;
  }

  @Override
  public final void run() {
    long next;
    try {
      next = this.service.tick();
    } catch (Throwable e) {
      Log.w("LocalNotifyService", "\u8f6e\u8be2\u5f02\u5e38\uff1a".concat(e.getClass().getSimpleName()));
      // A failed tick falls back to the service's regular interval, so polling keeps going.
      next = service.intervalMs;
    }
    // -1 表示不再调度下一轮
    if (next == -1L) return;
    Handler handler = this.service.handler;
    if (handler != null) {
      handler.postDelayed(this, next);
    } else {
      // A null handler raises an uninitialized-property exception instead of silently skipping the
      // repost.
      Intrinsics.throwUninitializedPropertyAccessException("handler");
      throw null;
    }
  }
}
