/*
 * Implements BindingStore on a private SharedPreferences file, built from the application context,
 * and takes the install id from InstallIdProvider. The device secret is written as
 * SecretCipher.encrypt output and read back through decrypt. Every write uses apply, so later
 * reads from the same prefs see the new value at once while the disk write happens in the
 * background.
 */
package cn.solrara.cloud.push.binding;

import android.content.Context;
import android.content.SharedPreferences;
import cn.solrara.cloud.session.InstallIdProvider;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PrefsBindingStore implements BindingStore {
    @Deprecated
    public static final String KEY_BOUND_USER = "bound_user_id";
    @Deprecated
    public static final String KEY_DEVICE_SECRET = "device_secret_enc";
    @Deprecated
    public static final String KEY_PENDING_UNBIND = "pending_unbind";
    @Deprecated
    public static final String PREFS = "yuan_tou_push_binding";
    private static final PrefsBindingStoreCompanion Companion = new PrefsBindingStoreCompanion(null);
    private final Context appContext;
    private final SharedPreferences prefs;

    public PrefsBindingStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        // Using the application context keeps the store from holding on to an Activity.
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    @Override
    public Long getBoundUserId() {
        // 0 stands for no bound user. Any stored value at or below 0 reads back as null, and
        // setBoundUserId(null) writes 0. For example, a stored -5 also reads as null.
        long v = this.prefs.getLong(KEY_BOUND_USER, 0);
        if (v <= 0) {
            return null;
        }
        return Long.valueOf(v);
    }

    @Override
    public String getDeviceSecret() {
        // A missing key passes null into decrypt, so the result on an empty store is whatever
        // SecretCipher returns for null.
        return SecretCipher.INSTANCE.decrypt(this.prefs.getString(KEY_DEVICE_SECRET, null));
    }

    @Override
    public String getInstallId() {
        Intrinsics.checkNotNullExpressionValue(this.appContext, "appContext");
        return InstallIdProvider.INSTANCE.require(this.appContext);
    }

    @Override
    public boolean getPendingUnbind() {
        return this.prefs.getBoolean(KEY_PENDING_UNBIND, false);
    }

    @Override
    public void setBoundUserId(Long userId) {
        this.prefs.edit().putLong(KEY_BOUND_USER, userId != null ? userId.longValue() : 0).apply();
    }

    @Override
    public void setDeviceSecret(String secret) {
        // Null, empty or whitespace-only secrets remove the key, so a blank value is never
        // encrypted and stored.
        if (secret == null || StringsKt.isBlank(secret)) {
            this.prefs.edit().remove(KEY_DEVICE_SECRET).apply();
        } else {
            this.prefs.edit().putString(KEY_DEVICE_SECRET, SecretCipher.INSTANCE.encrypt(secret)).apply();
        }
    }

    @Override
    public void setPendingUnbind(boolean pending) {
        this.prefs.edit().putBoolean(KEY_PENDING_UNBIND, pending).apply();
    }
}
