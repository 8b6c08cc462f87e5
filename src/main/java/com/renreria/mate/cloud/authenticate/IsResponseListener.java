package com.renreria.mate.cloud.authenticate;

import okhttp3.ResponseBody;

/**
 * The outcome of an OkHttpCaller request.
 */
public interface IsResponseListener {
    void onSuccess(ResponseBody responseBody);

    void onFailure(String errorMessage);
}
