/*
 * Callback that receives an access token on success, or an error through the inherited onError.
 */
package com.renreria.cloud.authentication;

public interface AccessTokenListener extends UserOperationErrorListener {

    void onSuccess(String accessToken);
}
