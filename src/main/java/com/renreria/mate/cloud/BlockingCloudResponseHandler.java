/*
 * Turns asynchronous cloud callbacks into a blocking wait. Each onSuccess or onFailure stores its
 * value and counts the latch down, and await returns once the count reaches zero. With several
 * locks, later calls overwrite earlier values.
 */
package com.renreria.mate.cloud;

import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.helpers.CloudResponseHandler;

import java.util.concurrent.CountDownLatch;

public class BlockingCloudResponseHandler<T> implements CloudResponseHandler<T> {

    private CountDownLatch countDownLatch;

    private T result;

    private CloudError error;

    /**
     * A locks value of zero makes await return at once, and a negative value is rejected by
     * CountDownLatch.
     */
    public BlockingCloudResponseHandler(int locks) {
        countDownLatch = new CountDownLatch(locks);
    }

    public BlockingCloudResponseHandler() {
        countDownLatch = new CountDownLatch(1);
    }

    public void await() throws InterruptedException {
        countDownLatch.await();
    }

    /**
     * Gives the number of callbacks still due before await returns.
     */
    public long getCountDows() {
        return countDownLatch.getCount();
    }

    @Override
    public void onSuccess(T result) {
        this.result = result;
        countDownLatch.countDown();
    }

    @Override
    public void onFailure(CloudError error) {
        this.error = error;
        countDownLatch.countDown();
    }

    public T getResult() {
        return result;
    }

    public CloudError getError() {
        return error;
    }
}
