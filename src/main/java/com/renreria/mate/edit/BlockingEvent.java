/*
 * One-shot gate: block waits until release is first called, after which every block returns at
 * once.
 */
package com.renreria.mate.edit;

import java.util.concurrent.CountDownLatch;

public class BlockingEvent {

    private final CountDownLatch latch = new CountDownLatch(1);

    public void block() throws InterruptedException {
        latch.await();
    }

    public void release() {
        latch.countDown();
    }
}
