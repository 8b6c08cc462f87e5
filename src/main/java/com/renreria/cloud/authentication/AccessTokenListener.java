package com.renreria.cloud.authentication;

/**
 * Package-private; failures arrive through the inherited onError rather than onSuccess.
 */
interface AccessTokenListener extends UserOperationErrorListener {

    void onSuccess(String accessToken);
}
