/*
 * Runs a game page inside a WebViewHandler and exposes JSHandler as the page's bridge, so the game
 * can close the player, keep the screen on, read and store settings and play sounds. The game is
 * chosen by id. openGame sets the id and clears loaded, the id survives recreation through the
 * saved-state bundle, and the next onResume loads <filesDir>/<id>/index.html. Bridge methods run
 * off the UI thread, so UI work and answers to the page are posted through mHandler, and answers
 * travel back to the page with the caller's callback id. Sounds live in collections guarded by the
 * fragment's own monitor: looping unkeyed players, timed one-shot players and players keyed by
 * mid. onPause, onResume and destroyTasks pause, restart or release them.
 */
package world.pickap.casino;

import android.app.Fragment;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/*
 * The player fragment, runs a game inside a web view
 */
public class FragmentPlayer extends Fragment {

    /*
     * internal status fields
     */
    private String id;
    /**
     * Stays false until onResume has started loading the page for the current id; openGame resets
     * it so the next resume loads the new game instead of only resuming the web view.
     */
    private boolean loaded = false;
    private WebViewHandler webView;

    /*
     * Handler for js callbakc
     */
    protected JSHandler js;

    /*
     * dom view
     */
    View view;

    /*
     * managme tasks
     */
    protected Handler mHandler;
    /**
     * Holds players started with a mid of at least two characters. A new playAudio with the same
     * mid stops and releases the previous player, and controlAudio and killAllAudio find players
     * here by key.
     */
    protected HashMap<String, MediaPlayer> mediaPlayersId = new HashMap<>();
    /**
     * Holds looping players started without a usable mid; they stop only on killAllAudio without a
     * mid or on destroyTasks.
     */
    protected ArrayList<MediaPlayer> mediaPlayers = new ArrayList<>();
    /**
     * Holds one-shot players without a mid. Each is removed, stopped and released either by its
     * delayed runnable or by a kill or destroy. Whichever runs first takes it out of the list, so
     * the other skips it.
     */
    protected ArrayList<MediaPlayer> mediaPlayersTmp = new ArrayList<>();
    /**
     * onResume restarts and then clears these, so keyed players the page paused itself through
     * controlAudio stay paused.
     */
    protected ArrayList<MediaPlayer> mediaPlayersPaused = new ArrayList<>(); // keyed players that onPause paused

    /*
     * create the view and the javascript interface
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("player");

        // On recreation the id comes from the bundle written in onSaveInstanceState; otherwise the
        // id set by openGame stays in place.
        if (savedInstanceState != null) {
            id = savedInstanceState.getString("id");
        }
        
        js = new JSHandler();
        webView = new WebViewHandler(true, MainActivity.activity);

        view = webView.setContentViewPlayer(inflater, container);

        // Created on the UI thread; bridge methods post to it so their web view and activity work
        // runs on that thread.
        mHandler = new Handler();
        webView.init(js, null, view, id);

        return view;
    }


    /*
     * the real javascript interface line
     */
    public class JSHandler implements WebViewHandler.JSHandler {

        /**
         * Returns false instead of throwing when the web view call fails, for example after
         * destroyTasks has set webView to null.
         */
        @Override
        public boolean callJS(String function) {
            try {
                webView.callJS(function);
                return true;
            } catch (Exception e) {
                Logger.e(e);
                return false;
            }
        }

        @Override
        public void _webviewCallLoaded() {
            // Sends mode 1, then the stored credentials and the integer setting "gid-<id>" (0 when
            // absent) to webviewSetStartup. Backslashes are doubled before quotes are escaped, so
            // each value stays inside its single-quoted JavaScript string; e.g. the password O'k\
            // is sent as 'O\'k\\'.
            Logger.d("_webviewCallLoaded");
            try {
                callJS("javascript:setAppMode(1);");
                callJS("javascript:webviewSetStartup(2,'" + Helper.getSetting("username", "unkown").replace("\\", "\\\\").replace("'", "\\'") + "','" + Helper.getSetting("password", "").replace("\\", "\\\\").replace("'", "\\'") + "'," + Helper.getSettingInt("gid-" + id, 0) + ")");
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void loaded(final String data) {
            // The data argument is not used; the call only signals that the page script is ready,
            // and jsWasLoaded then runs on the UI thread.
            mHandler.post(new Runnable() {
                public void run() {
                    webView.jsWasLoaded();
                }
            });
        }

        public void _webviewCallback(final String id) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        // Calls the page's _webviewCallback with the id on the UI thread.
                        callJS("javascript:_webviewCallback('" + id.replace("'", "\\'") + "')");
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            });

        }

        public void _webviewCallbackValue(final String id, final String data) {
            mHandler.post(new Runnable() {
                public void run() {
                    try {
                        // A null value is sent as an empty string, so the generated call stays a
                        // valid JavaScript string literal.
                        String value = data;
                        if(value == null) {
                            value = "";
                        }
                        // The id is escaped the same way as the value and then has each "//"
                        // collapsed to "/"; e.g. id a'b with value null becomes
                        // _webviewCallbackParam('a\'b','').
                        callJS("javascript:_webviewCallbackParam('" + id.replace("\\", "\\\\").replace("'", "\\'").replace("//", "/") + "','" + value.replace("\\", "\\\\").replace("'", "\\'") + "')");
                    } catch (Exception e) {
                        Logger.e(e);
                    }
                }
            });
        }

        /**
         * Malformed JSON is logged and yields an empty object, so the caller's later getInt or
         * getString throws and its catch logs the error instead of acting.
         */
        protected JSONObject parseParams(String params) {
            try {
                return new JSONObject(params);
            } catch (Exception e) {
                Logger.e(e);
            }
            return new JSONObject();
        }


        /*
         * the close action from javascript, close the player
         */
        @Override
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void close(String param) {

            // Closing goes through the activity's back handling on the UI thread, so the player
            // leaves the same way as on a back press.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        MainActivity.activity.onBackPressed();
                    } catch (Exception e) {
                        Logger.e(e);
                    }

                }
            });

        }

        /*
         * keep the screen on or not
         * @param {on: 0|1} 1-screen stay on else screen stays normal
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void setScreenOn(final String params) {
            try {
                JSONObject p = parseParams(params);
                // A missing "on" throws and nothing changes; any value other than 1, such as 0 or
                // 2, stops the keep-screen-on state.
                int on = p.getInt("on");
                if (on == 1) {
                    MainActivity.activity.startScreenStayOn();
                } else {
                    MainActivity.activity.stopScreenStayOn();
                }
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        /*
         * store a setting in the SharedPrefernces
         * @params {'sid':'settingsid','value':'the value'}
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void storeSetting(final String params) {
            try {
                JSONObject p = parseParams(params);
                String settingid = p.getString("sid");
                String value = p.getString("value");
                Logger.d("storeSetting:" + settingid + ":" + value);
                // Written through Helper.setSetting into the same "game" preferences that hold the
                // login fields, and committed before the call returns.
                Helper.setSetting(settingid, value);
            } catch (Exception e) {
                Logger.e(e);
            }

        }

        /*
         * read a stored setting and return it back with the callback
         *
         * @params {'cid':'callbackid','sid':'settingid'}
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void getSetting(final String params) {
            try {
                JSONObject p = parseParams(params);
                String settingid = p.getString("sid");
                // A missing setting returns the optional "default" field, or the text "NULL" if
                // that is absent too. A missing "cid" throws before any answer is sent to the
                // page.
                String value = Helper.getSetting(settingid, p.optString("default", "NULL"));
                Logger.d("getSetting:" + settingid + ":" + value);
                _webviewCallbackValue(p.getString("cid"), value);
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void networkstatus(final String params) {
            try {
                JSONObject p = parseParams(params);

                // Reports "1" or "0"; without a cid, the answer is addressed to the callback id
                // "null".
                String cid = p.optString("cid", "null");
                _webviewCallbackValue(cid, FragmentSync.isNetworkAvailable() ? "1" : "0");
            } catch (Exception e) {
                Logger.e(e);
            }
        }

        /*
         * control audio whit startmusic and stop music with id
         * @params {} mid: the id of audio to stop or start
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void controlAudio(final String params) {
            // Every audio method, the delayed stop runnable, onPause, onResume and destroyTasks
            // lock the fragment itself, so the player collections are only changed while holding
            // this monitor.
            synchronized (FragmentPlayer.this) {
                try {
                    JSONObject p = parseParams(params);
                    String mid = p.getString("mid");
                    int aktion = p.getInt("aktion");

                    // Only keyed players are controlled: aktion 1 pauses and 2 resumes. Other
                    // aktion values, unknown mids or mids shorter than two characters only log.
                    if (mid != null && mid.length() > 1) {
                        MediaPlayer player = mediaPlayersId.get(mid);
                        if (player != null) {
                            if (aktion == 1) {
                                player.pause();
                            } else if (aktion == 2) {
                                player.start(); // resume
                            }
                        }
                    }
                    Logger.d("controlAudio media:" + mid + ":" + aktion);
                } catch (Exception e) {
                    Logger.e(e);
                }

            }
        }

        /*
         * play one sound file from the game folder
         * @params {
         *              url: file to play, relative to the game folder
         *              loop: 0|1 loop the audio
         *              mid: start audio with this key can be modified to lstop, pause etc. pp.
         *              start: start audio ms
         *              end: end audion ms
         *          }
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void playAudio(final String params) {
            synchronized (FragmentPlayer.this) {
                try {
                    JSONObject p = parseParams(params);
                    String url = p.getString("url");
                    int start = p.getInt("start");
                    int end = p.getInt("end");
                    int loop = p.getInt("loop");
                    String mid = p.optString("mid", "");


                    final MediaPlayer mp = new MediaPlayer();
                    Logger.d("media player:" + MainActivity.activity.getFilesDir() + id + File.separator + url);
                    try {
                        // The path is <filesDir>/<id>/<url>. If setting the source or preparing
                        // fails, the player is released before the exception reaches the outer
                        // catch, so nothing is added to any collection.
                        mp.setDataSource(MainActivity.activity.getFilesDir() + "/" + id + File.separator + url);
                        mp.prepare();
                    } catch (Exception e) {
                        mp.release();
                        throw e;
                    }
                    // Playback starts at the given start position. The end value is only used as a
                    // timer for unkeyed one-shot sounds; e.g. start 1000 and end 3500 stop the
                    // sound 2500 ms after the timer is posted.
                    mp.seekTo(start);
                    Logger.d("media:" + mp.getDuration() + ":" + mp.getCurrentPosition());

                    // A mid of zero or one character counts as no key, the same rule controlAudio
                    // and killAllAudio apply.
                    if (mid == null || mid.length() <= 1) {
                        if (loop == 1) {
                            mp.setLooping(true);
                            Logger.d("loop audio:" + mp);
                            mediaPlayers.add(mp);
                        } else {
                            // The runnable acts only if the player is still in mediaPlayersTmp,
                            // because a kill or destroy that already released it has also removed
                            // it.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (FragmentPlayer.this) {
                                        try {
                                            if (!mediaPlayersTmp.contains(mp)) {
                                                return;
                                            }
                                            Logger.d("do stop media");
                                            mediaPlayersTmp.remove(mp);
                                            mp.stop();
                                            mp.release();
                                        } catch (Exception e1) {
                                        }
                                    }
                                }
                            }, end - start);
                            // Added after the post but while still holding the lock, and the
                            // runnable needs the same lock, so even a zero or negative delay finds
                            // the player in the list.
                            mediaPlayersTmp.add(mp);
                        }
                    } else {
                        if (loop == 1) {
                            mp.setLooping(true);
                        }
                        // put returns the player that previously held this mid; it is stopped and
                        // released, so each key plays one sound at a time.
                        MediaPlayer previous = mediaPlayersId.put(mid, mp);
                        if (previous != null) {
                            previous.stop();
                            previous.release();
                        }
                    }

                    // Each branch has registered the player in its collection before it starts
                    // here.
                    mp.start();
                    Logger.d("play media");
                } catch (Exception e) {
                    Logger.e(e);
                }

            }
        }

        /*
         * kill all or one audio depended on mid or mid is null
         */
        @JavascriptInterface
        @org.xwalk.core.JavascriptInterface
        public void killAllAudio(String params) {
            synchronized (FragmentPlayer.this) {
                try {
                    JSONObject p = null;
                    // Null or empty params mean no mid, which kills every unkeyed player and
                    // leaves keyed players running.
                    if (params != null && params.length() > 0) {
                        p = parseParams(params);
                    }
                    String mid = null;
                    if (p != null) {
                        mid = p.optString("mid", "");
                    }


                    if (mid == null || mid.length() <= 1) {
                        // iterate over a copy, the list is modified inside the loop
                        for (MediaPlayer player : new ArrayList<>(mediaPlayersTmp)) {
                            try {
                                Logger.d("kill audio tmp:" + player);
                                mediaPlayersTmp.remove(player);
                                player.stop();
                                player.release();
                            } catch (Exception e) {
                            }
                        }

                        for (MediaPlayer player : mediaPlayers) {
                            try {
                                Logger.d("kill audio:" + player);
                                player.stop();
                                player.release();
                            } catch (Exception e) {
                            }
                        }

                        // The list is replaced rather than cleared; the released players go away
                        // with the old list.
                        mediaPlayers = new ArrayList<>();
                    } else {
                        try {
                            MediaPlayer player = mediaPlayersId.get(mid);
                            Logger.d("kill audio mid:" + player + ":" + mid);
                            if (player == null) {
                                return;
                            }
                            mediaPlayersId.remove(mid);
                            player.stop();
                            player.release();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }
    }

    /*
     * open a game in the player
     */
    public void openGame(String id) {
        // Only resets state; the page itself loads on the next onResume, which sees loaded as
        // false.
        loaded = false;

        this.id = id;
        Logger.d("opengame:" + id);


    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Screen-on is dropped while the player is away and switched back on in onResume, whatever
        // the page last asked through setScreenOn.
        MainActivity.activity.stopScreenStayOn();

        if (webView != null) {
            webView.onPause();
        }

        // Looping unkeyed players are all paused here and all restarted in onResume; one-shot
        // players keep playing, and their stop timers keep running.
        for (MediaPlayer player : mediaPlayers) {
            try {
                player.pause();
            } catch (Exception e) {
            }
        }
        // Only keyed players that are currently playing are recorded, so a sound the page paused
        // itself is not started again by onResume.
        for (MediaPlayer player : mediaPlayersId.values()) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                    mediaPlayersPaused.add(player);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        MainActivity.activity.startScreenStayOn();

        Logger.d("resume:" + id + ":" + loaded);
        if (!loaded) {
            loaded = true;

            // The first resume after a new id loads this file; later resumes only resume the
            // existing web view.
            File playerfile = new File(MainActivity.activity.getFilesDir(), id + "/index.html");
            Logger.d("player:" + playerfile.getAbsolutePath());

            webView.loadUrl(playerfile);
        } else {
            if (webView != null) {
                webView.onResume();
            }
        }


        for (MediaPlayer player : mediaPlayers) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
        for (MediaPlayer player : mediaPlayersPaused) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
        mediaPlayersPaused.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the game id so onCreateView can restore it after the fragment is recreated.
        outState.putString("id", id);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the full audio and web view teardown when the fragment is destroyed.
        destroyTasks();
    }

    public synchronized void destroyTasks() {
        if (webView != null) {
            // The web view is destroyed and set to null first, so bridge calls that arrive later
            // fail inside callJS and return false.
            webView.doDestroyWeb();
        }
        webView = null;

        for (MediaPlayer player : mediaPlayers) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
            }
        }
        // A fresh list, so later pause and resume loops no longer see the released players.
        mediaPlayers = new ArrayList<>();

        // iterate over a copy, the list is modified inside the loop
        for (MediaPlayer player : new ArrayList<>(mediaPlayersTmp)) {
            mediaPlayersTmp.remove(player);
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
            }
        }
        for (MediaPlayer player : mediaPlayersId.values()) {
            try {
                player.stop();
                player.release();
            } catch (Exception e) {
            }
        }
        // A fresh map, so later lookups by mid find none of the released players.
        mediaPlayersId = new HashMap<>();
    }

    public void destroyWeb() {
        // Same teardown as onDestroy, for callers outside the lifecycle.
        destroyTasks();
    }
}
