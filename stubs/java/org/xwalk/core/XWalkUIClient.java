/*
 * Stand-in for the Crosswalk runtime (org.xwalk.core), which is not served: the client that
 * XWalkView tells when a page load has stopped.
 */
package org.xwalk.core;

public class XWalkUIClient {
    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }
}
