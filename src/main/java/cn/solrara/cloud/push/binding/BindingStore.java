/*
 * State that binding reads and writes: bound user, device secret, install id and pending-unbind
 * flag.
 */
package cn.solrara.cloud.push.binding;

public interface BindingStore {
    Long getBoundUserId();

    String getDeviceSecret();

    String getInstallId();

    boolean getPendingUnbind();

    void setBoundUserId(Long userId);

    void setDeviceSecret(String secret);

    void setPendingUnbind(boolean pending);
}
