/*
 * Pairs a callback with an enabled flag, false until set, and a one-slot buffer for data that
 * arrived while it was disabled.
 */
package com.ixnotix.topbrewer.services.observer;

class CallbackStateHolder<T> {

    private T awaitingData;
    private boolean hasAwaitingData;
    private final Callback<T> callback;
    private boolean enabled;

    CallbackStateHolder(Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * Clears only the flag; the old value stays referenced until it is overwritten.
     */
    public T popAwaitingData() {
        hasAwaitingData = false;
        return awaitingData;
    }

    public void putAwaitingData(T awaitingData) {
        hasAwaitingData = true;
        this.awaitingData = awaitingData;
    }

    public boolean hasAwaitingData() {
        return hasAwaitingData;
    }

    public Callback<T> getCallback() {
        return callback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
