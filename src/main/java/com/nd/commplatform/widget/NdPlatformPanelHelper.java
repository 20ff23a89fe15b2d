/*
 * Gives each helper one Footer whose two buttons and label stay null until the caller assigns
 * them.
 */
package com.nd.commplatform.widget;

import android.widget.Button;
import android.widget.TextView;

/**
 * The outer frame's parts that a content panel drives; the library's caller fills in the footer.
 */
public class NdPlatformPanelHelper {
    public final Footer footer = new Footer();

    public static class Footer {
        public Button left;
        public Button right;
        public TextView text;
    }
}
