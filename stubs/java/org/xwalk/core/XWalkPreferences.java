/*
 * Stand-in for the Crosswalk runtime (org.xwalk.core), which is not served: its switches, of
 * which the app sets remote debugging, handed on to the platform's WebView.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
    public static final String REMOTE_DEBUGGING = "remote-debugging";

    public static void setValue(String key, boolean enabled) {
        if (REMOTE_DEBUGGING.equals(key)) WebView.setWebContentsDebuggingEnabled(enabled);
    }
}
