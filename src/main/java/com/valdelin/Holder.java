package com.valdelin;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import one.valdelin.sdk.CustomerInitiationResponse;

/**
 * Process-wide store for the single pending customer-initiation callback; a later call to
 * setValdelinCallback replaces any earlier one.
 */
public class Holder {
    private static Holder instance;
    private Function1<? super CustomerInitiationResponse, Unit> callback;

    private Holder() {}

    /**
     * Lazy creation without synchronization, so concurrent first calls may each build an instance.
     */
    public static Holder getInstance() {
        if (instance == null) {
            instance = new Holder();
        }
        return instance;
    }

    public Function1<? super CustomerInitiationResponse, Unit> getValdelinCallback() {
        return callback;
    }

    public void setValdelinCallback(Function1<? super CustomerInitiationResponse, Unit> callback) {
        this.callback = callback;
    }
}
