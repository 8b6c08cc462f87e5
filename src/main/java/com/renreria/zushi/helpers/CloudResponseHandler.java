package com.renreria.zushi.helpers;

import com.renreria.zushi.api.CloudError;

/**
 * The result of an asynchronous SDK call: onSuccess with the value or onFailure with the error.
 */
public interface CloudResponseHandler<T> {

    void onSuccess(T result);

    void onFailure(CloudError error);
}
