/*
 * Pairs a status id with its listener; both fields are final, so an entry never changes once
 * built.
 */
package com.nd.commplatform.internal.common;

import com.nd.commplatform.NdCallbackListener;

/**
 * A callback registered by a panel under its status id.
 */
public class CallbackEntry {
    public final int id;
    public final NdCallbackListener<?> listener;

    public CallbackEntry(int id, NdCallbackListener<?> listener) {
        this.id = id;
        this.listener = listener;
    }
}
