/*
 * The three server calls binding makes: session disable, token register and unbind by device
 * secret. RegisterTask reads the register outcome's code as a status.
 */
package cn.solrara.cloud.push.binding;

import org.json.JSONException;

public interface BindingApi {
    int disableWithSession(String installId) throws JSONException;

    RegisterOutcome register(String installId, String provider, String token, String appVersion) throws JSONException;

    int unbindWithDeviceSecret(String installId, String deviceSecret) throws JSONException;
}
