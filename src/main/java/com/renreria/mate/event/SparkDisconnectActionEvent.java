package com.renreria.mate.event;

public class SparkDisconnectActionEvent {

    /**
     * Public and not final, so any holder can change it after the event is posted.
     */
    public boolean reconnect;

    /**
     * Disconnect Action Constructor
     * @param reconnect - whether a reconnect should follow the disconnect
     */
    public SparkDisconnectActionEvent(boolean reconnect) {
        this.reconnect = reconnect;
    }
}
