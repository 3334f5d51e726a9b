package com.ixnotix.topbrewer.services.observer;

/**
 * Receiver of pushed data; CallbackHandler invokes it on the main thread.
 */
public interface Callback<T> {

    /**
     * Receives updated data.
     *
     * @param data
     */
    void onUpdate(T data);

}
