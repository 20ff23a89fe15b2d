/*
 * Re-exports the app's default_text string id under a nested class named string.
 */
package com.nd.commplatform.internal.common;

import yao.game.packet.R;

/**
 * The app's resources that the platform widgets use.
 */
public final class PlatformResources {

    public static final class string {
        public static final int default_text = R.string.default_text;
    }
}
