/*
 * Implements BindingApi by forwarding each call to DeviceTokenClient.INSTANCE. Every argument is
 * null-checked through Intrinsics first, so a null argument throws before any request is made.
 * register copies the code and device secret from PushRegisterResult into a RegisterOutcome. The
 * other two methods return DeviceTokenClient's int unchanged. JSONException propagates to the
 * caller, and RegisterTask turns any throw into code 0.
 */
package cn.solrara.cloud.push.binding;

import cn.solrara.cloud.session.DeviceTokenClient;
import cn.solrara.cloud.session.PushRegisterResult;
import kotlin.jvm.internal.Intrinsics;
import org.json.JSONException;

public final class SessionBindingApi implements BindingApi {
    @Override
    public int disableWithSession(String installId) throws JSONException {
        Intrinsics.checkNotNullParameter(installId, "installId");
        return DeviceTokenClient.INSTANCE.disable(installId);
    }

    @Override
    public RegisterOutcome register(String installId, String provider, String token, String appVersion) throws JSONException {
        Intrinsics.checkNotNullParameter(installId, "installId");
        Intrinsics.checkNotNullParameter(provider, "provider");
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(appVersion, "appVersion");
        PushRegisterResult result = DeviceTokenClient.INSTANCE.register(installId, provider, token, appVersion);
        return new RegisterOutcome(result.getCode(), result.getDeviceSecret());
    }

    @Override
    public int unbindWithDeviceSecret(String installId, String deviceSecret) throws JSONException {
        Intrinsics.checkNotNullParameter(installId, "installId");
        Intrinsics.checkNotNullParameter(deviceSecret, "deviceSecret");
        return DeviceTokenClient.INSTANCE.unbindWithDeviceSecret(installId, deviceSecret);
    }
}
