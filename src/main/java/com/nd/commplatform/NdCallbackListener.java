/*
 * Base type for status listeners; its destroy() does nothing unless a subclass overrides it.
 */
package com.nd.commplatform;

/**
 * A listener that a platform panel keeps for a status. The panel calls destroy() when it lets the
 * listener go; a listener overrides it to release what it holds.
 */
public abstract class NdCallbackListener<T> {

    public void destroy() {
    }
}
