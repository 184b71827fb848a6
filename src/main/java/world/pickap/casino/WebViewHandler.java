/*
 * Wraps one web view per screen, choosing at construction between the platform WebView and an
 * XWalkView. Callers get one API for loading local files, pausing, resuming, running script and
 * destroying. init looks the view up in an already inflated layout, so the matching setContentView
 * method must run first. It also installs the JS bridge and load listeners, and loads the given
 * file at once for non-player screens. In the native view, both page-finished and full progress
 * lead to _webviewCallLoaded, guarded by isLoaded so it fires once until the flag is reset.
 */
package world.pickap.casino;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class WebViewHandler {
    /**
     * True selects the platform WebView and false the XWalkView. It is fixed by the constructor
     * and read by every method that touches a view.
     */
    public boolean isNative = false;
    /**
     * Player screens use a different view id, skip the initial file load in init, and get
     * differently named pause and resume script calls.
     */
    protected boolean isPlayer = false;
    protected boolean useRemoteDebugger = false;

    /**
     * An integer resource equal to 1 turns on remote debugging. The platform WebView is used from
     * the SDK level in R.integer.native_webview_android_os upward. For example, with a threshold
     * of 21, a device on 23 gets it and one on 19 gets XWalk. Devices reporting one particular
     * manufacturer name fall back to XWalk regardless.
     */
    public WebViewHandler(boolean isPlayer, Context context)
    {
        this.isPlayer = isPlayer;
        useRemoteDebugger = context.getResources().getInteger(R.integer.webview_use_remote_debugger)==1;
        if (android.os.Build.VERSION.SDK_INT >= context.getResources().getInteger(R.integer.native_webview_android_os))
            isNative = true;
        String manu = android.os.Build.MANUFACTURER;
        String model = Build.MODEL;
        System.out.println("MANU"+ manu+":"+model);
        // compareTo returns 0 only on an exact, case-sensitive match.
        if (manu.compareTo("Ulefone")==0)
            isNative = false;
        System.out.println("WebViewHandler:"+android.os.Build.VERSION.SDK_INT+":"+(isNative?1:0));
    }

    /**
     * Both methods inflate with attachToRoot false, leaving attachment to the fragment. Non-native
     * screens share the player layout, where init looks up the xwalk view id.
     */
    public View setContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(isNative?R.layout.start_native:R.layout.player, container, false);
    }
    public View setContentViewPlayer(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(isNative?R.layout.player_native:R.layout.player, container, false);
    }
    /**
     * Called from init only above JELLY_BEAN, matching its annotation, and lets media play without
     * a tap. It then steps to the KitKat and Oreo settings when the device is new enough, each
     * guarded by its own SDK check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void __mediaGestureSet()
    {
        nativeWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            __enable19();
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void __enable19()
    {
        // Content debugging is process-wide, and this code only ever switches it on.
        if (useRemoteDebugger)
            WebView.setWebContentsDebuggingEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            __enable26();
    }
    @TargetApi(Build.VERSION_CODES.O)
    private void __enable26()
    {
        // Binds renderer priority to the app, waived while the view is not visible (second
        // argument true). It also allows content access and turns off Safe Browsing. An exception
        // is printed, and the remaining settings in the block are skipped.
        try {
            Logger.d("Native WebView version: "+ WebView.getCurrentWebViewPackage().versionName);
            nativeWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);
            nativeWebView.getSettings().setAllowContentAccess(true);
            nativeWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only one of nativeWebView and xWalkWebView is bound by init, chosen by isNative.
     * doDestroyWeb sets it back to null.
     */
    protected WebView nativeWebView;
    protected XWalkView xWalkWebView;
    /**
     * Guards the loaded callback. The native renderer-recreation path resets it.
     */
    protected boolean isLoaded = false;
    protected JSHandler js;
    /**
     * loadData is the local file loaded at once for non-player screens. loadGameID names the
     * folder whose index.html marks completion and defaults to main. For example, ID abc makes any
     * URL containing abc/index.html count as loaded.
     */
    public void init(final JSHandler jsh, File loadData, View rootView, String loadGameID)  {
        js = jsh;
        final String loadID = loadGameID!=null?loadGameID: "main";
        if (isNative) {
            nativeWebView = rootView.findViewById(isPlayer?R.id.nativeWebView:R.id.nativeWebViewStart);
            // The cache is cleared on every init, so pages are read anew rather than served from
            // an earlier session's cache.
            nativeWebView.clearCache(true);
            // The appended suffix lets page scripts and servers tell this view apart from a plain
            // browser.
            nativeWebView.getSettings().setUserAgentString(nativeWebView.getSettings().getUserAgentString()+"-casinoapp");
            nativeWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    Logger.d("webview-onPermissionRequest native:"+request);
                    super.onPermissionRequest(request);
                }
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Logger.d("webview-console:"+consoleMessage.message() + " -- From line "
                            + consoleMessage.lineNumber() + " of "
                            + consoleMessage.sourceId());
                    // Returning true marks console messages as handled after they are logged.
                    return true;
                }
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Full progress counts as loaded for any URL, unlike onPageFinished, which
                    // checks the index path. Whichever comes first triggers the callback.
                    if (newProgress==100) {
                        if (!isLoaded)
                            jsWasLoaded();
                    }
                }
            });
            nativeWebView.setWebViewClient(new WebViewClient() {
                private boolean loading = true;
                @Override
                public void onLoadResource(WebView webView, String s) {
                    super.onLoadResource(webView, s);
                }

                // Keeps the app's own files inside this WebView, other sites go to the browser
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning true always cancels WebView's own navigation. File URLs are
                    // therefore loaded here by hand, and other URLs never open in this view.
                    if (!openOutside(view.getContext(), url))
                        nativeWebView.loadUrl(url);
                    return true;
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    Logger.d("webview-onReceivedError:" + request);
                    super.onReceivedError(view, request, error);
                }
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    Logger.d("webview-onReceivedHttpError:" + request);
                    super.onReceivedHttpError(view, request, errorResponse);
                }
                @TargetApi(Build.VERSION_CODES.O)
                @Override
                public boolean onRenderProcessGone(WebView view,
                                                   RenderProcessGoneDetail detail) {
                    // didCrash false means the system killed the renderer for memory. The view is
                    // then swapped for a fresh one with the same index, id and layout params, and
                    // the old one is removed first so init's findViewById binds the new view. A
                    // player page is reloaded from its last URL. A real crash returns false, which
                    // lets the system end the app.
                    if (!detail.didCrash()) {
                        Logger.d("System killed the WebView rendering process " +
                                "to reclaim memory. Recreating...");
                        String url = view.getUrl();
                        ViewGroup parent = (ViewGroup) view.getParent();
                        WebView fresh = new WebView(view.getContext());
                        fresh.setId(view.getId());
                        parent.addView(fresh, parent.indexOfChild(view), view.getLayoutParams());
                        parent.removeView(view);
                        view.destroy();
                        // Reset so the reloaded page can fire the loaded callback again.
                        isLoaded = false;
                        init(jsh, loadData, rootView, loadGameID);
                        if (isPlayer && url != null)
                            nativeWebView.loadUrl(url);
                        return true; // The app continues executing.
                    }
                    Logger.d("The WebView rendering process crashed!");
                    return false;
                }
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                }
                @Override
                public void onPageFinished(WebView webView, String url) {
                    Logger.d("webview-onPageFinished native finished:"+url);
                    super.onPageFinished(webView, url);
                    // Only the loadID folder's index page counts. For example, with loadID main,
                    // .../main/index.html matches while .../main/other.html does not.
                    if (url.indexOf(loadID + "/index.html")>=0) {
                        if (!isLoaded) {
                            loading = false;
                            isLoaded = true;
                            js._webviewCallLoaded();
                        }
                    }
                }
            });
            // Lets scripts on file URLs read content from any origin.
            nativeWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            nativeWebView.getSettings().setJavaScriptEnabled(true);
            nativeWebView.getSettings().setLoadsImagesAutomatically(true);
            // The scale is given in percent, so 180 shows pages at 1.8 times.
            nativeWebView.setInitialScale(180);
            // Exposes the JSHandler to page script under the given name. From JELLY_BEAN_MR1 on,
            // only methods annotated @JavascriptInterface, here close, can be called from script.
            nativeWebView.addJavascriptInterface(js, "casinoapp");

            if (android.os.Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
                __mediaGestureSet();

            // Player views start blank and get their page later through loadUrl.
            if (!isPlayer)
                nativeWebView.loadUrl("file://" + loadData.getAbsolutePath());
        }
        else
        {
            xWalkWebView = rootView.findViewById(R.id.xwalkWebView);
            xWalkWebView.clearCache(true);

            xWalkWebView.setInitialScale(180);
            xWalkWebView.setUserAgentString(xWalkWebView.getUserAgentString()+"-casinoapp");
            // This branch marks the page loaded without checking isLoaded, so every load stop on
            // the index page calls _webviewCallLoaded again.
            xWalkWebView.setUIClient(new XWalkUIClient(xWalkWebView) {
                @Override
                public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                    super.onPageLoadStopped(view, url, status);
                    Logger.d("webview-onPageLoadStopped finished:" + url+":"+status);
                    if (url.indexOf(loadID + "/index.html")>=0) {
                        Logger.d("webview-onPageLoadStopped finishe2d:" + url);
                        isLoaded = true;
                        js._webviewCallLoaded();
                    }
                }
            });
            xWalkWebView.setResourceClient(new XWalkResourceClient(xWalkWebView) {
                @Override
                public void onLoadStarted(XWalkView view, String url) {
                    super.onLoadStarted(view, url);
                }

                @Override
                public void onLoadFinished(XWalkView view, String url) {
                    super.onLoadFinished(view, url);
                    Logger.d("webview finished:" + url);
                    if (url.indexOf("index.html")>0) {
                    }
                }

                @Override
                public void onProgressChanged(XWalkView view, int progressInPercent) {
                    super.onProgressChanged(view, progressInPercent);
                }

                @Override
                public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                    // openOutside returns false for file URLs, so the view loads those itself.
                    // Other URLs are handed out and cancelled here.
                    return openOutside(view.getContext(), url);
                }
            });

            xWalkWebView.addJavascriptInterface(js, "casinoapp");
            xWalkWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            xWalkWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            xWalkWebView.getSettings().setLoadsImagesAutomatically(true);
            xWalkWebView.getSettings().setJavaScriptEnabled(true);
            if (!isPlayer)
                xWalkWebView.loadUrl("file://" + loadData.getAbsolutePath());
            // XWalk remote debugging is set through its global preference, not per view.
            XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, useRemoteDebugger);
        }
        System.out.println("webviewlist:" + nativeWebView + ":" + xWalkWebView);

    }

    // opens a page that is not one of the app's files in the browser, away from the bridge
    private boolean openOutside(Context context, String url) {
        // Only the file: scheme stays in the view. Every other URL goes to an ACTION_VIEW activity
        // and is reported as handled, even when no activity could open it.
        if (url.startsWith("file:"))
            return false;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Logger.e(e);
        }
        return true;
    }

    /**
     * Uses whichever view init bound, so it must follow init and precede doDestroyWeb.
     */
    public void loadUrl(File loadData) {
        if (isNative)
            nativeWebView.loadUrl("file://" + loadData.getAbsolutePath());
        else
            xWalkWebView.loadUrl("file://" + loadData.getAbsolutePath());
    }

    /**
     * Also reached from the native progress handler. The isLoaded guard makes the bridge callback
     * fire once per load.
     */
    public void jsWasLoaded() {
        Logger.d("webview-PageLoaded from JS-call:"+isLoaded);
        if (!isLoaded) {
            isLoaded = true;
            js._webviewCallLoaded();
        }
    }


    /**
     * pauseTimers is process-wide and affects every view of that kind, not just this one. Player
     * pages receive a global webviewPause call, while start pages receive myapp._webviewPause.
     */
    public void onPause() {
        Logger.d("webview-onPause:"+isNative+":"+nativeWebView+":"+isLoaded+":");
        if (isNative) {
            if (nativeWebView!=null) {
                nativeWebView.pauseTimers();
                callJavascriptNativeWebView(isPlayer?"javascript:webviewPause()":"javascript:myapp._webviewPause()");
                nativeWebView.onPause();
            }
        }
        else {
            if (xWalkWebView != null) {
                xWalkWebView.pauseTimers();
                xWalkWebView.onHide();
                xWalkWebView.evaluateJavascript(isPlayer?"javascript:webviewPause()":"javascript:myapp._webviewPause()", null);
            }
        }
    }
    public void onResume() {
        Logger.d("webview-onResume:"+isNative+":"+nativeWebView+":"+isLoaded);
        if (isNative) {
            if (nativeWebView!=null) {
                nativeWebView.resumeTimers();
                nativeWebView.onResume();
                // The native resume script is sent only once an index.html page is showing. The
                // XWalk branch sends it unconditionally.
                if (nativeWebView.getUrl()!=null && nativeWebView.getUrl().indexOf("index.html")>0)
                    callJavascriptNativeWebView(isPlayer?"javascript:webviewResume()":"javascript:myapp._webviewResume()");
            }
        }
        else
        {
            if (xWalkWebView != null) {
                xWalkWebView.resumeTimers();
                xWalkWebView.onShow();
                xWalkWebView.evaluateJavascript(isPlayer?"javascript:webviewResume()":"javascript:myapp._webviewResume()", null);
            }
        }
    }

    /**
     * evaluateJavascript exists from KitKat on. Older versions run the javascript: URL through
     * loadUrl instead.
     */
    public void callJavascriptNativeWebView(final String code)
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            _callJavascriptNativeWebView19(code);
        else
            nativeWebView.loadUrl(code);
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void _callJavascriptNativeWebView19(final String code)
    {
        nativeWebView.evaluateJavascript(code, null);
    }

    /**
     * The native view is paused, emptied of children and destroyed, while XWalk is ended through
     * its onDestroy. Either way the field becomes null, so onPause and onResume then skip it.
     */
    public void doDestroyWeb() {
        if (isNative) {
            Logger.d("webview-doDestroyWeb:"+nativeWebView);
            if (nativeWebView!=null) {
                nativeWebView.onPause();
                nativeWebView.removeAllViews();
                nativeWebView.destroyDrawingCache();
                nativeWebView.destroy();
            }
            nativeWebView = null;
        }
        else
        {
            Logger.d("webview-doDestroyWeb:"+xWalkWebView);
            if (xWalkWebView!=null) {
                xWalkWebView.onDestroy();
            }
            xWalkWebView = null;
        }
    }

    /**
     * close carries both the platform and XWalk annotations so page script can call it on either
     * engine. _webviewCallLoaded is how this class reports a finished load to the implementer.
     */
    public interface JSHandler {
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void close(String data);
        void _webviewCallLoaded();
        boolean callJS(String code);
    }
    /**
     * Returns true once the script is handed to the view, not once it has run, since no result
     * callback is given. Returns false only if dispatch threw, such as when the view is null after
     * doDestroyWeb.
     */
    public boolean callJS(String code) {

        try {
            if (isNative) {
                callJavascriptNativeWebView(code);
            } else
                xWalkWebView.evaluateJavascript(code, null);
            return true;
        }
        catch (Exception ex)
        {
            Logger.e(ex);
        }
        return false;
    }
}
