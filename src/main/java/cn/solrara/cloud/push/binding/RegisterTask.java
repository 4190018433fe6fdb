/*
 * Makes one register call for a captured generation, user and push token and applies the result to
 * PushBindingStateMachine. If the machine has stopped or the generation has moved before the task
 * runs, it makes no call. A thrown call counts as code 0. networkInFlight is cleared on every
 * path. drainPending runs on every path except a scheduled retry and a stop that happens during
 * the call.
 */
package cn.solrara.cloud.push.binding;

import cn.solrara.cloud.push.PushToken;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class RegisterTask extends Lambda implements Function0 {
    final int $attempt;
    final long $gen;
    final PushToken $pushToken;
    final long $uid;
    final String $installId;
    final PushBindingStateMachine this$0;

    public RegisterTask(PushBindingStateMachine pushBindingStateMachine, long gen, long uid, PushToken pushToken, int attempt, String installId) {
        super(0);
        this.this$0 = pushBindingStateMachine;
        this.$gen = gen;
        this.$uid = uid;
        this.$pushToken = pushToken;
        this.$attempt = attempt;
        this.$installId = installId;
    }

    public final void perform() {
        PushBindingStateMachine pushBindingStateMachine = this.this$0;
        if (pushBindingStateMachine.started && pushBindingStateMachine.generation.get() == this.$gen) {
            RegisterOutcome outcome;
            try {
                // installId was captured when the task was built, while appVersion is read from
                // the machine at call time.
                outcome = pushBindingStateMachine.api.register(this.$installId, this.$pushToken.getProvider(), this.$pushToken.getToken(), pushBindingStateMachine.appVersion);
            } catch (Throwable th) {
                // Any failure of the call is treated as a response with code 0
                outcome = new RegisterOutcome(0, null);
            }
            // Cleared before the started check, so stopping during the call still leaves
            // networkInFlight false.
            pushBindingStateMachine.networkInFlight.set(false);
            if (!pushBindingStateMachine.started) {
                return;
            }
            // The generation moved on while the request was in flight
            boolean expired = pushBindingStateMachine.generation.get() != this.$gen;
            int code = outcome.getCode();
            // Any code from 200 to 299 is success, for example 201 or 204. Codes of 300 and above
            // go to the error branches.
            if (200 <= code && code < 300) {
                pushBindingStateMachine.store.setBoundUserId(Long.valueOf(this.$uid));
                String deviceSecret = outcome.getDeviceSecret();
                // A null or blank secret in the response leaves the previously stored secret in
                // place instead of clearing it.
                if (deviceSecret != null && !StringsKt.isBlank(deviceSecret)) {
                    pushBindingStateMachine.store.setDeviceSecret(deviceSecret);
                }
                // On success the user id is saved even when the generation is stale. In that case
                // registeredToken is cleared and registerAttempt is left unchanged. In the current
                // case the token is recorded and registerAttempt resets to 0.
                if (expired) {
                    pushBindingStateMachine.registeredToken = null;
                    pushBindingStateMachine.log("绑定成功(user=" + this.$uid + ")但意图已过期 → 记录既成事实后重新决策");
                } else {
                    pushBindingStateMachine.registeredToken = this.$pushToken.getToken();
                    pushBindingStateMachine.registerAttempt = 0;
                    pushBindingStateMachine.log("绑定成功 user=" + this.$uid + " provider=" + this.$pushToken.getProvider() + " gotSecret=" + (outcome.getDeviceSecret() != null));
                }
                pushBindingStateMachine.drainPending();
            } else if (expired) {
                pushBindingStateMachine.log("绑定结果过期(gen=" + this.$gen + " code=" + code + ")，丢弃");
                pushBindingStateMachine.drainPending();
            } else if (code == 401 || code == 403) {
                pushBindingStateMachine.suppressedGeneration = this.$gen;
                pushBindingStateMachine.log("绑定被拒(" + code + ")：等登录态变化后再试");
                pushBindingStateMachine.drainPending();
            } else if (code == 409) {
                pushBindingStateMachine.suppressedGeneration = this.$gen;
                pushBindingStateMachine.log("绑定冲突(409)：等切号 / 下次启动");
                pushBindingStateMachine.drainPending();
            } else if (code == 400) {
                pushBindingStateMachine.suppressedGeneration = this.$gen;
                pushBindingStateMachine.log("绑定参数错误(400)：停止重试");
                pushBindingStateMachine.drainPending();
            } else if (this.$attempt + 1 < 4) {
                // The delay uses the failed attempt's number. The logged ordinal attempt + 2 is
                // the one-based count of the next call; for example, failing attempt 0 logs the
                // 2nd try.
                long delay = pushBindingStateMachine.backoff(this.$attempt);
                pushBindingStateMachine.registerAttempt = this.$attempt + 1;
                pushBindingStateMachine.log("绑定失败(code=" + code + ")，" + delay + "ms 后第 " + (this.$attempt + 2) + " 次");
                // The task receives the failed attempt and adds one itself. drainPending is not
                // called on this path.
                pushBindingStateMachine.scheduler.schedule(delay, new RegisterRetryTask(pushBindingStateMachine, this.$gen, this.$uid, this.$pushToken, this.$attempt));
            } else {
                pushBindingStateMachine.suppressedGeneration = this.$gen;
                pushBindingStateMachine.log("绑定重试耗尽(code=" + code + ")：等下次状态变化");
                pushBindingStateMachine.drainPending();
            }
            return;
        }
        // Stopped or superseded before the call: no request is made and control passes to
        // drainPending.
        pushBindingStateMachine.networkInFlight.set(false);
        pushBindingStateMachine.drainPending();
    }

    @Override
    public Object invoke() {
        perform();
        return Unit.INSTANCE;
    }
}
