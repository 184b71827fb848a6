/*
 * Downloads game content and exchanges form-encoded POST requests with a server. runSync fetches a
 * "list" JSON and first sums the expected work. It then downloads the shared "main" ZIP and, for
 * each game, an icon plus JS and media ZIPs into the app files directory. File names and hashes go
 * into SharedPreferences so later runs can compare hashes and delete stale files. Static helpers
 * build RequestObject bodies, which getUri completes with stored credentials and token, and send
 * them through one getHTTPContents that keeps a shared session cookie. startSync and onResume hand
 * off through doStartSync, and whichever runs second starts runSync on a background thread.
 */
package world.pickap.casino;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentSync extends Fragment {
    /**
     * Running total shown by the bar; it is read and written only inside runnables posted by
     * updateProgressBar, so it changes on the handler's thread.
     */
    private int progressStatus = 0;
    ProgressBar progress;
    Handler handler;

    /**
     * Size of the read buffer in the static getHTTPContents; each chunk read is written out and
     * reported to the progress updater.
     */
    public static final int BYTE_BUFFER_SIZE = 4048;

    View view;

    /**
     * When 1, the next runSync adds check=1 to its list request and resets this to 0.
     */
    public static int doCheckSync=0;
    /**
     * Handshake state between startSync and onResume: 1 means a start was requested and waits for
     * onResume, 2 means the fragment resumed and waits for startSync, 0 follows a start from
     * onResume.
     */
    private int doStartSync=0;
    /**
     * Set true when runSync begins and false when it finishes or its thread ends.
     */
    private boolean syncRunning = false;
    /**
     * Server endpoint; while null, the static getHTTPContents loads it from the base_url string
     * resource and keeps it for later calls.
     */
    public static String baseUrl = null;
    /**
     * Game id that the next runSync removes with deleteGame before anything else, then clears.
     */
    public static String delGameId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.sync, container, false);
        // Created on the thread running onCreateView, so runnables posted by updateProgressBar
        // from the sync thread run there and may touch the view.
        handler = new Handler();

        progress = view.findViewById(R.id.progressBar);
        progress.setScaleY(3.0F);
        progress.setVisibility(View.VISIBLE);

        return view;
    }

    /**
     * Progress changes by type: 1 resets the total to 0 and sets the max to data, 2 and 4 add data
     * (type 4 carries downloaded byte counts), and any other type adds one step. Example: type 1
     * with 3054, then type 4 chunks of 2000 and 1500 reach 3500, so the max grows to 3500.
     */
    public void updateProgressBar(final int type, final int data)
    {
        handler.post(new Runnable() {
            public void run() {
                progress.setVisibility(View.VISIBLE);
                if (type == 1) {
                    progressStatus = 0;
                    progress.setProgress(progressStatus);
                    progress.setMax(data);
                    progress.setProgress(progressStatus);
                }
                else if(type==2 || type==4){
                    progressStatus += data;
                    // Actual bytes can exceed the estimate from the list sizes, so the max is
                    // raised and the bar keeps moving instead of sitting at full.
                    if(progressStatus > progress.getMax()) progress.setMax(progressStatus);
                    progress.setProgress(progressStatus);
                } else {
                    progressStatus += 1;
                    progress.incrementProgressBy(1);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar is looked up again on the view kept from onCreateView, and its scale is
        // reapplied on every resume.
        progress = view.findViewById(R.id.progressBar);
        progress.setScaleY(3.0F);

        // A pending startSync request (1) is consumed here and the run starts; otherwise 2 records
        // that the fragment is ready for startSync.
        if(doStartSync==1) {
            doStartSync=0;
            Logger.d("onStart:" + this);
            new Thread() {
                public void run() {
                    try {
                        sleep(50);
                        runSync();
                    } catch (Exception e) {
                        // Exceptions from runSync, such as JSON fields missing for getInt or
                        // getJSONObject, end the run with a toast; syncRunning is reset afterwards
                        // either way.
                        Logger.e(e);
                        Helper.toast("Network-Error:" + e.getMessage());
                    }
                    syncRunning = false;
                }
            }.start();
        }else{
            doStartSync=2;
        }
    }

    /**
     * Starts a run right away only if onResume has already set 2; in every case it then sets 1, so
     * the next onResume starts a run.
     */
    public void startSync()
    {
        if(doStartSync==2) {
            new Thread() {
                public void run() {
                    try {
                        runSync();
                    } catch (Exception e) {
                        Logger.e(e);
                        Helper.toast("Network-Error:" + e.getMessage());
                    }
                    syncRunning = false;
                }
            }.start();
        }
        doStartSync=1;
    }

    /**
     * Sends the dopanik action and returns its status object, or null when no response arrives,
     * since the null result throws inside the try and the exception is caught.
     */
    public static JSONObject doPanikButton()
    {
        try {
            return getJSONServerRequest(new RequestObject("dopanik")).optJSONObject("status");
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Result codes: 0 when the server reports error 0, 2 for error 7, and 1 for any other code, an
     * empty response or an exception.
     */
    public static int doPasswordAnfordern(String mail)
    {
        try {
            RequestObject requestObject = new RequestObject("reqp");
            requestObject.setKey("mail", mail);
            JSONObject data = getJSONServerRequestRaw(requestObject);
            int error = data.getInt("error");
            if(error == 7) {
                return 2;
            } else if(error == 0){
                return 0;
            }
        }catch(Exception e) {
            Logger.e(e);
        }
        return 1;
    }

    /**
     * Credentials are added by getUri from stored settings. On success the email and userid from
     * the reply are stored, keeping the current stored values when the reply lacks them. Same
     * codes as doPasswordAnfordern.
     */
    public static int doLogin()
    {
        try {
            JSONObject data = getJSONServerRequestRaw(new RequestObject("login"));
            int error = data.getInt("error");
            if(error == 7) {
                return 2;
            } else if(error == 0){
                Helper.setSetting("email", data.optString("email", Helper.getSetting("email","")));
                Helper.setSetting("userid",data.optInt("userid", Helper.getSettingInt("userid", 0)));
                return 0;
            }
        }catch(Exception e) {
            Logger.e(e);
        }
        return 1;
    }

    /**
     * Returns 0 on success and stores the mail and userid. It returns 2, 3 or 4 when errorMsg is
     * email, username or input, and 1 otherwise. Because user and pass are set here, getUri finds
     * "&user=" and "&pass=" and does not append the stored ones.
     */
    public static int doRegister(String mail, String username, String pass)
    {
        try {
            RequestObject requestObject = new RequestObject("register");
            requestObject.setKey("user", username);
            requestObject.setKey("pass", pass);
            requestObject.setKey("email", mail);
            requestObject.setKey("lang",Locale.getDefault().getLanguage());

            JSONObject data = getJSONServerRequestRaw(requestObject);
            int error = data.getInt("error");
            if(error == 0){
                Helper.setSetting("email", mail);
                Helper.setSetting("userid", data.optInt("userid", Helper.getSettingInt("userid", 0)));
                return 0;
            }
            String errormsg = data.getString("errorMsg");
            if(errormsg.compareTo("email")==0) return 2;
            if(errormsg.compareTo("username")==0) return 3;
            if(errormsg.compareTo("input")==0) return 4;
        }catch(Exception e) {
            Logger.e(e);
        }
        return 1;
    }

    /**
     * Blocking work meant for a background thread. It handles any pending delete, checks the
     * network and removes the list and player fragments. It then requests the list and walks it
     * twice, once to size the progress bar and once to download, applies forced deletions and
     * saves the known ids. Finally it waits out a one-second minimum and switches to FragmentList.
     */
    public void runSync() throws Exception
    {
        syncRunning = true;

        long timeStampStart = System.currentTimeMillis();

        // Done before the network check, so a pending deletion happens even when the run then
        // stops for lack of network.
        if(delGameId!=null) {
            deleteGame(delGameId, MainActivity.activity);
            delGameId = null;
        }

        //1. Netzwerk-Pruefung
        if(!isNetworkAvailable())
        {
            Helper.toast(R.string.no_network);
            // Finishing the activity is posted to the main handler because this method runs off
            // the UI thread.
            MainActivity.handler.post(new Runnable() {public void run(){
                MainActivity.activity.finish();
            }});
            return;
        }

        // Each fragment is torn down in its own try, so a failure with one does not skip the
        // other. Its web content is destroyed before removal, and commitAllowingStateLoss lets the
        // removal commit even after the activity saved its state.
        MainActivity.handler.post(new Runnable() {public void run(){
            try {
                FragmentList fragmentList = (FragmentList) getActivity().getFragmentManager().findFragmentByTag(FragmentList.class.getName());
                if (fragmentList != null) fragmentList.doDestroyWeb();
                if (fragmentList != null) getActivity().getFragmentManager().beginTransaction().remove(fragmentList).commitAllowingStateLoss();
            }catch(Exception e){e.printStackTrace();}
            try {
                FragmentPlayer fragmentPlayer = (FragmentPlayer) getActivity().getFragmentManager().findFragmentByTag(FragmentPlayer.class.getName());
                if (fragmentPlayer != null) fragmentPlayer.destroyWeb();
                if (fragmentPlayer != null)
                    getActivity().getFragmentManager().beginTransaction().remove(fragmentPlayer).commitAllowingStateLoss();
            }catch(Exception e){e.printStackTrace();}
        }});

        //3. HTTP-Liste holen
        RequestObject requestObject = new RequestObject("list");

        if(doCheckSync==1)
        {
            doCheckSync=0;
            requestObject.setKey("check","1");
        }

        // Null means the body was empty or not valid JSON.
        JSONObject data = getHTTPJsonContent(requestObject);
        if(data!=null) {
            int error = data.getInt("error");
            if(error==0)
            {
                // Keys are ids: "main" describes the shared app files by hash and zip, and every
                // other key describes a game.
                JSONObject list = data.getJSONObject("list");
                //Vorgang OK - Fortsetzen
                if(data.has("email")) {
                    Helper.setSetting("email", data.optString("email", "unkown"));
                }

                //4. IDs und Durchsuchen!
                Iterator<String> iter = list.keys();

                SharedPreferences settings = Helper.getSettings();
                // Copied because a set returned by getStringSet must not be modified; this copy
                // collects new ids and drops forced deletions before it is saved.
                Set<String> oldGameIds = new HashSet<>(settings.getStringSet("gameIds", new HashSet<String>()));
                File basePath = MainActivity.activity.getFilesDir();
                File mainPath = new File(basePath, "main");  // Dir
                mainPath.mkdir();
                File mainIconPath = new File(basePath, "main/icons");  // Dir
                mainIconPath.mkdir();

                //Größe ermitteln
                int allsize = 0;
                // First pass, sizing only. A changed main archive adds its size plus 1. Each game
                // adds its icon size plus 1 if the icon hash changed, plus 1 more unconditionally,
                // plus JS and media sizes (each +1) if it is set to sync and the hash differs.
                // Example: main 1000 → 1001; game with new icon 50 and new JS 2000 → 51+1+2001;
                // total 3054.
                while (iter.hasNext()) {
                    String id = iter.next();
                    JSONObject gamedata = list.getJSONObject(id);

                    if (id.compareTo("main") == 0) {
                        //MainFiles
                        String hash = gamedata.getString("hash");
                        if (hash.compareTo(settings.getString(id + "-hash", "")) != 0) {
                            allsize += gamedata.optLong("size", 1) + 1;
                        }
                    } else {
                        GameStruct oldGame = null;
                        try {

                            oldGame = GameStruct.deserialize(settings.getString("game-" + id, null));
                            Logger.d("oldgameX:" + oldGame);

                        } catch (Exception e) {
                            Logger.e(e);
                        }
                        if (oldGame == null) oldGame = new GameStruct();
                        if (oldGame.iconhash == null) oldGame.iconhash = "";
                        if (oldGame.jshash == null) oldGame.jshash = "";
                        // Empty defaults keep compareTo from failing on null; a server hash
                        // missing from the list defaults to "-", which never equals them.
                        if (oldGame.mediahash == null) oldGame.mediahash = "";

                        //Icon herunterladen?
                        if (gamedata.optString("iconhash", "-").compareTo(oldGame.iconhash) != 0) {
                            allsize += gamedata.optLong("iconsize", 1) + 1;
                        }
                        allsize ++;

                        //Synctime eingestellt?
                        if (oldGame.forceDelete == 1) {
                            //Loeschen nachgehen
                        } else if (oldGame.syncTime > 0 || gamedata.optInt("force", 0) == 1) {
                            //Update?
                            if (oldGame.jshash != null && gamedata.optString("jshash", "-").compareTo(oldGame.jshash) == 0) {
                                //keine Aktiion
                            } else {
                                //js-Download
                                allsize += gamedata.optLong("jssize", 1) + 1;
                            }

                            if (oldGame.mediahash != null && gamedata.optString("mediahash", "-").compareTo(oldGame.mediahash) == 0) {
                                //keine Aktiion
                            } else {
                                //media-Download
                                allsize += gamedata.optLong("mediasize", 1) + 1;
                            }
                        }
                    }
                }
                // Clamped so the max is never 0 when nothing changed.
                allsize = allsize > 0 ? allsize : 1;
                updateProgressBar(1, allsize);

                //Daten durchlaufen und downloaden!
                iter = list.keys();
                // Second pass: the downloads, in the same key order as the sizing pass.
                while (iter.hasNext()) {
                    String id = iter.next();
                    Logger.d("id:" + id);
                    JSONObject gamedata = list.getJSONObject(id);

                    if (id.compareTo("main") == 0) {
                        //MainFiles
                        String hash = gamedata.getString("hash");
                        Logger.d("main-hash:" + hash + ":" + settings.getString(id + "-hash", ""));
                        if (hash.compareTo(settings.getString(id + "-hash", "")) != 0) {
                            File mainFolder = new File(basePath, id);  // Dir
                            if (!mainFolder.exists()) mainFolder.mkdir();

                            Set<String> oldFiles = settings.getStringSet("mainzipfiles-" + id, null);
                            // Files listed for the previous main archive are removed first, so
                            // files dropped from the new archive do not remain.
                            deleteOldZipFiles(oldFiles, mainFolder);

                            Set<String> filesProcessed = new HashSet<>();
                            //jetzt die ZIP mit den Main Files downloaden
                            doZIPFile(mainFolder, id, gamedata.optString("zip", null), filesProcessed);

                            // commit writes synchronously, so the file list is stored before the
                            // hash below marks the main files current.
                            settings.edit().putStringSet("mainzipfiles-" + id, filesProcessed).commit();

                            // Saved only after extraction; if doZIPFile throws, the exception
                            // leaves runSync and the old hash stays, so the next run tries again.
                            Helper.setSetting(id + "-hash", hash);
                            // One step for the +1 added per download in the sizing pass; the bytes
                            // themselves were counted by type 4 updates during the download.
                            updateProgressBar(3, 0);
                        }
                    } else {
                        //5a. GameStruct packen und schreiben
                        GameStruct game = new GameStruct();
                        game.gameid = id;

                        File gamepath = new File(basePath, id);  // Dir
                        // Ids that resolve outside the files directory are skipped; for example
                        // "../x" points to a sibling of it.
                        if (!isInsideFolder(basePath, gamepath)) {
                            Logger.d("skip-id:" + id);
                            continue;
                        }

                        GameStruct oldGame = null;
                        // An id not yet known is added and treated as having no earlier state,
                        // even if a game- entry exists for it.
                        if (!oldGameIds.contains(id)) {
                            oldGameIds.add(id);
                            oldGame = new GameStruct();
                        } else {
                            try {
                                oldGame = GameStruct.deserialize(settings.getString("game-" + id, null));
                                Logger.d("oldgameX:" + oldGame);
                            } catch (Exception e) {}
                            if (oldGame == null) oldGame = new GameStruct();
                        }

                        // Server fields replace the stored ones, falling back to the previous
                        // values where the list omits them; forceDelete is always carried over.
                        game.forceDelete = oldGame.forceDelete;
                        game.icon = gamedata.optString("icon", oldGame.icon);
                        game.title = gamedata.optString("title", oldGame.title);
                        game.iconhash = gamedata.optString("iconhash", oldGame.iconhash);
                        game.titlehash = gamedata.optString("titlehash", oldGame.titlehash);
                        game.jshash = gamedata.optString("jshash", oldGame.jshash);
                        game.mediahash = gamedata.optString("mediahash", oldGame.mediahash);

                        if (gamedata.has("gut")) {
                            Helper.setSetting("ggut-" + id, gamedata.optInt("gut", -1));
                        }
                        // Per-id settings: server id, title and, when sent, the gut value.
                        Helper.setSetting("gid-" + id, gamedata.optInt("id", 0)); //Server-ID
                        Helper.setSetting("gtitel-" + id, game.title);

                        Logger.d("iconhash:" + oldGame.iconhash + ":" + game.iconhash);

                        //Icon herunterladen
                        File fileTarget = new File(basePath, "main/icons/" + game.icon);

                        // The icon is fetched only if its path stays inside the icons folder. It
                        // must also have a changed hash, no stored hash, no file, or a file under
                        // 800 bytes; in the last case it is fetched again.
                        if (isInsideFolder(mainIconPath, fileTarget) && ((game.iconhash.compareTo(oldGame.iconhash) != 0) || oldGame.iconhash.length() <= 0 || !fileTarget.exists() || fileTarget.length() < 800)) {
                            try {
                                Logger.d("download-icon:" + fileTarget);
                                //Files überschreiben
                                if (fileTarget.exists()) fileTarget.delete();
                                fileTarget.createNewFile();

                                FileOutputStream fileOutputStream = new FileOutputStream(fileTarget);

                                RequestObject requestObjectX = new RequestObject("dwn");
                                requestObjectX.setKey("file", game.icon);

                                // Progress is on, so each chunk advances the bar by its byte
                                // count.
                                getHTTPContents(requestObjectX, fileOutputStream, true);

                                fileOutputStream.close();
                            } catch (Exception e) {
                                // Icon failures are logged and the run goes on; gicon is recorded
                                // only when the file has content.
                                Logger.e(e);
                            }

                            if (fileTarget.length() > 0) Helper.setSetting("gicon-" + id, game.icon);
                            updateProgressBar(3, 0);
                        }

                        //5b. Alte Dateien löschen?
                        Logger.d("check:" + oldGame.forceDelete + ":" + oldGame.syncTime + ":");

                        // forceDelete 1 or no sync request stores the metadata and skips the
                        // downloads; only a sync time or the server force flag falls through to
                        // loading.
                        if (oldGame.forceDelete == 1) {
                            //keine Download-Aktion
                            //Spielinformationen-sichern
                            settings.edit().putString("game-" + id, game.toString()).commit();
                            continue;
                        } else if (oldGame.syncTime > 0 || gamedata.optInt("force", 0) == 1) {
                            //laden!
                        } else {
                            //nur Daten sichern
                            settings.edit().putString("game-" + id, game.toString()).commit();
                            continue;
                        }

                        // gtime stays 0 while content downloads and is set to this sync time only
                        // after JS and media succeed, so an interrupted run leaves 0.
                        game.syncTime = System.currentTimeMillis();
                        Helper.setSetting("gtime-" + id, 0);

                        if (!gamepath.exists()) gamepath.mkdir();

                        //5c. JS-Dateien?
                        Logger.d(oldGame.jshash + ":" + game.jshash);
                        // The JS and media archives share the game folder; each deletes only the
                        // names it recorded itself before extracting again. setDownloadGame clears
                        // both hashes to force this step.
                        if (oldGame.jshash == null || game.jshash.compareTo(oldGame.jshash) != 0) {
                            Set<String> oldFiles = settings.getStringSet("gamezipjs-" + id, null);
                            deleteOldZipFiles(oldFiles, gamepath);

                            Set<String> filesProcessed = new HashSet<>();

                            //jetzt die ZIP mit den JS-Dateien downloaden
                            doZIPFile(gamepath, id, gamedata.optString("js", null), filesProcessed);

                            settings.edit().putStringSet("gamezipjs-" + id, filesProcessed).commit();

                            updateProgressBar(3, 0);
                        }

                        //5d. Media-Dateien?
                        Logger.d(oldGame.mediahash + ":" + game.mediahash);
                        if (oldGame.mediahash == null || game.mediahash.compareTo(oldGame.mediahash) != 0) {
                            Set<String> oldFiles = settings.getStringSet("gamezipmedia-" + id, null);
                            deleteOldZipFiles(oldFiles, gamepath);

                            Set<String> filesProcessed = new HashSet<>();
                            //jetzt die ZIP mit den Media-Dateien downloaden
                            doZIPFile(gamepath, id, gamedata.optString("media", null), filesProcessed);

                            settings.edit().putStringSet("gamezipmedia-" + id, filesProcessed).commit();

                            updateProgressBar(3, 0);
                        }

                        //5e. Spielinformationen-sichern
                        Helper.setSetting("gtime-" + id, game.syncTime);
                        settings.edit().putString("game-" + id, game.toString()).commit();
                    }
                }

                //6. Forcedelete
                if (data.has("forcedel")) {
                    JSONArray forcedel = data.getJSONArray("forcedel");
                    for (int i = 0; i < forcedel.length(); i++) {
                        try {
                            String id = forcedel.getString(i);
                            Logger.d("forcedel-id:" + id);
                            if (!isInsideFolder(basePath, new File(basePath, id))) continue;
                            deleteGameComplete(id, MainActivity.activity);
                            oldGameIds.remove(id);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Written after the forced deletions so the saved set reflects both additions and
                // removals from this run.
                settings.edit().putStringSet("gameIds", oldGameIds).commit();

                //7. Fertig - Fragment schließen
                Logger.d("Done Sync");

                //Sync-Anzeige mindestens eine Sekunde lang zeigen
                if (System.currentTimeMillis() - timeStampStart < 1000) {
                    Thread.sleep(1000 - (System.currentTimeMillis() - timeStampStart));
                }

                Logger.d("Done Sync2");

                syncRunning = false;

                Timer timer = new Timer();
                // After 250 ms the timer thread posts the switch to FragmentList onto the main
                // handler.
                timer.schedule(new TimerTask() {
                    public void run() {
                        MainActivity.handler.post(new Runnable() {
                            public void run() {
                                MainActivity.showFragmentMain(FragmentList.class);
                    }});
                    }
                }, 250);
                Logger.d("Done Sync3");
            }else{
                doError(error);
            }
        } else { Helper.toast("Network-Error - No response!"); }
    }

    /**
     * Marks a game for download in the next runSync. It sets gtime to 1, forceDelete to 0 and
     * syncTime to 1 and empties both hashes, so the sync branch runs and the JS and media archives
     * are fetched again.
     */
    public static void setDownloadGame(String id, final Activity activity)
    {
        SharedPreferences settings = Helper.getSettings();

        Helper.setSetting("gtime-" + id, 1L);

        GameStruct oldGame = GameStruct.deserialize(settings.getString("game-" + id, null));
        try {
            oldGame = GameStruct.deserialize(settings.getString("game-" + id, null));
        }catch(Exception e) {
            Logger.e(e);
        }
        if (oldGame == null) oldGame = new GameStruct();
        oldGame.forceDelete = 0;
        oldGame.syncTime = 1; //Sofortiger Start
        oldGame.mediahash = "";
        oldGame.jshash = "";
        settings.edit().putString("game-" + id, oldGame.toString()).commit();
    }

    /**
     * Removes the game's JS and media files and their file lists and gtime. It keeps the game
     * known, then stores forceDelete 1 with empty hashes and syncTime 0, so runSync saves only
     * metadata until setDownloadGame clears the flag.
     */
    public static void deleteGame(String id, final Activity activity)
    {
        Logger.d("deleteGame");
        // Daten und Dateien löschen
        SharedPreferences settings = Helper.getSettings();
        File basePath = activity.getFilesDir();
        File gamepath = new File(basePath, id);  // Dir

        //Media-Dateien löschen
        Set<String> oldFiles = settings.getStringSet("gamezipmedia-" + id, null);
        deleteOldZipFiles(oldFiles, gamepath);
        //JS-Dateien löschen
        oldFiles = settings.getStringSet("gamezipjs-" + id, null);
        deleteOldZipFiles(oldFiles, gamepath);

        //Einstellungen Löschen
        SharedPreferences.Editor editor = settings.edit();
        for(String ident : new String[]{"gamezipmedia-","gamezipjs-","gtime-"})
        {
            editor.remove(ident + id);
        }
        // File.delete removes a directory only when it is empty, so any file not in either list
        // keeps the folder.
        gamepath.delete(); //Verzeichni löschen
        editor.commit();

        //Spielinformationen zurücksetzen
        GameStruct oldGame = null;
        try {
            oldGame = GameStruct.deserialize(settings.getString("game-" + id, null));
        }catch(Exception e) {
            Logger.e(e);
        }
        if (oldGame == null) oldGame = new GameStruct();
        oldGame.mediahash = "";
        oldGame.jshash = "";
        oldGame.forceDelete = 1;
        oldGame.syncTime = 0;
        settings.edit().putString("game-" + id, oldGame.toString()).commit();
    }

    /**
     * Removes the JS and media files, the icon, the id from gameIds and the per-id metadata keys;
     * the game directory itself is not deleted here.
     */
    public static void deleteGameComplete(String id, Activity activity) {
        // Daten und Dateien löschen
        SharedPreferences settings = Helper.getSettings();
        File basePath = activity.getFilesDir();
        File gamepath = new File(basePath, id);  // Dir
        Set<String> oldFiles = settings.getStringSet("gamezipmedia-" + id, null);
        deleteOldZipFiles(oldFiles, gamepath);
        //JS-Dateien löschen
        oldFiles = settings.getStringSet("gamezipjs-" + id, null);
        deleteOldZipFiles(oldFiles, gamepath);
        //Icon-File löschen!
        File fileTarget = new File(basePath, "main/icons/" + Helper.getSetting("gicon-" + id, ""));
        if (fileTarget.exists()) fileTarget.delete();

        Set<String> oldGameIds = new HashSet<>(settings.getStringSet("gameIds", new HashSet<String>()));
        oldGameIds.remove(id);
        settings.edit().putStringSet("gameIds", oldGameIds).commit();

        //Einstellungen Löschen
        SharedPreferences.Editor editor = settings.edit();
        for(String ident : new String[]{"gamezipmedia-","gamezipjs-","gicon-","game-","gtitel-","ggut-"})
        {
            editor.remove(ident + id);
        }
        editor.commit();
    }

    /**
     * Error codes 1 and 2 show an invalid-credentials toast and open the login screen; any other
     * code shows a generic toast.
     */
    private static void doError(final int error)
    {
        Logger.d("check error:" + error);
        if(error==2 || error==1)
        {
            Helper.toast("Ungültige Benutzerdaten!");
            MainActivity.showFragmentMain(FragmentLogin.class);
        } else  Helper.toast("Unbekannter Fehler");
    }

    /**
     * Canonical paths resolve "." and "..", and the added separator rejects both the folder itself
     * and siblings sharing its prefix. For example, folder /d/files and f /d/files/../x give /d/x,
     * which is false. A canonicalization failure throws IOException to the caller.
     */
    private static boolean isInsideFolder(File folder, File f) throws IOException
    {
        return f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator);
    }

    /**
     * Null means nothing was recorded; each delete is guarded so one failure does not stop the
     * rest.
     */
    private static void deleteOldZipFiles(Set<String> oldFiles, File targetFolder)
    {
        if(oldFiles==null) return;

        for(final String fname : oldFiles)
        {
            File oldFile = new File(targetFolder, fname);
            try {
                if (oldFile.exists()) oldFile.delete();
            }catch(Exception e) {
                Logger.e(e);
            }
        }
    }

    /**
     * Downloads the whole archive into memory with progress on and extracts each entry that
     * resolves inside targetFolder. Every extracted entry name, directories included, is added to
     * fnames, which the caller stores for the next deleteOldZipFiles.
     */
    private void doZIPFile(File targetFolder, String id, String file, Set<String> fnames) throws Exception
    {
        byte[] bytes = new byte[2048];

        RequestObject requestObject = new RequestObject("dwn");
        requestObject.setKey("file", file);
        byte[] filedata = getHTTPContents(requestObject, true);
        Logger.d("bytes:" + filedata.length);
        // A body of 200 bytes or less is logged as text and treated as a failed download; the
        // exception propagates so the caller does not store the new hash.
        if (filedata.length > 200) {
        } else {
            Logger.d("zip:" + new String(filedata));
            throw new Exception("doenload error");
        }

        // Open the ZIP file
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(filedata));

        //ZIP entpacken!
        ZipEntry entry;
        while((entry = in.getNextEntry()) != null) {
            File f = new File(targetFolder, entry.getName());
            //Nur Einträge innerhalb des Zielordners entpacken
            if (!f.getCanonicalPath().startsWith(targetFolder.getCanonicalPath() + File.separator)) {
                in.closeEntry();
                continue;
            }
            fnames.add(entry.getName());
            if (!entry.isDirectory()) {
                OutputStream out = new FileOutputStream(f);

                //Eintrag aus dem ZIP in die Datei schreiben
                try {
                    int read = 0;
                    // read returns -1 at the end of the current entry, which ends the copy.
                    while ((read = in.read(bytes)) > 0) {
                        out.write(bytes, 0, read);
                    }
                } finally {
                    out.close();
                }
            } else {
                f.mkdirs();
            }

            in.closeEntry();

            Logger.d("zip:" + file + ":" + f.getAbsolutePath() + ":" + f.length());
        }
        in.close();
    }

    /**
     * Builds an application/x-www-form-urlencoded body. A string containing "&" after its first
     * character is split into pairs: a pair without "=" becomes action and the rest become keys.
     * Example: "dwn&file=a.zip" gives action=dwn&file=a.zip, and "list" gives action=list. In
     * "a=b=c" only b is kept as the value.
     */
    public static class RequestObject {
        private StringBuffer uri = new StringBuffer();
        public RequestObject(String s){
            if(s.indexOf("&") > 0){
                String[] parts = s.split("&");
                for(String part : parts){
                    String[] subparts = part.split("=");
                    if(subparts.length==1) setKey("action", part);
                    else setKey(subparts[0], subparts[1]);
                }
            } else{
                setKey("action", s);
            }
        }
        /**
         * Appends a pair with UTF-8 URL encoding; a repeated key is appended again rather than
         * replaced. Returns this for chaining.
         */
        public RequestObject setKey(String k, String v){
            if(uri.length() > 0) uri.append("&");
            try {
                uri.append(URLEncoder.encode(k, "UTF-8")).append("=").append(URLEncoder.encode(v, "UTF-8"));
            }catch(Exception e) {e.printStackTrace();}
            return this;
        }

        /**
         * Adds the stored username, password and, if non-empty, token unless the body already has
         * those keys. The checks look for a preceding "&", which holds for every key after action;
         * repeated calls add nothing once the keys are present.
         */
        public String getUri() {
            if(uri.indexOf("&user=")<0) setKey("user", Helper.getSetting("username",""));
            if(uri.indexOf("&pass=")<0) setKey("pass", Helper.getSetting("password",""));
            if(uri.indexOf("&token=")<0) {
                String token = Helper.getSetting("TOKEN", "");
                if(token!=null && token.length() > 0) setKey("token", token);
            }
            return uri.toString();
        }
    };

    /**
     * Callback given the byte count of each chunk read; the base version ignores it.
     */
    public static class ProgressUpdater{
        public void progress(int count){}
    };

    /**
     * Returns null when the body is empty, because decoding the null byte array throws, or when it
     * is not valid JSON.
     */
    public JSONObject getHTTPJsonContent(RequestObject req)
    {
        try{
            String str = new String(getHTTPContents(req, false));
            Logger.d("res:" + str);
            return new JSONObject(str);
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Buffers the whole response; an empty body yields null rather than an empty array.
     */
    public byte[] getHTTPContents(RequestObject req, boolean isProgress)
    {
        byte[] res = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            getHTTPContents(req, os, isProgress);
            res = os.toByteArray();
            os.close();
            if(res.length <= 0) return null;
        } catch (ConnectException e) {}
        catch(MalformedURLException e){Logger.e(e);}
        catch(IOException e){Logger.e(e);}
        return res;
    }

    /**
     * With isProgress set, each chunk feeds updateProgressBar as type 4 with its byte count.
     */
    public void getHTTPContents(RequestObject req, OutputStream os, boolean isProgress)
    {
        getHTTPContents(req, os, (isProgress ? new ProgressUpdater(){
            public void progress(int bytes){
                updateProgressBar(4, bytes);
            }
        } : null));
    }

    /**
     * Shared by every request, static or instance; it holds the latest Set-Cookie value and is
     * sent back as the Cookie header.
     */
    private static String cookie = null;
    /**
     * Writes nothing when there is no network (with a toast) or when a site-local host does not
     * answer the reachability probe. Otherwise it POSTs the body with 5-second timeouts and
     * streams the reply into os. IO errors are logged and connection refusals are ignored, so
     * callers see only an empty output.
     */
    public static void getHTTPContents(RequestObject req, OutputStream os, ProgressUpdater progressUpdater)
    {
        if(!isNetworkAvailable())
        {
            Helper.toast(R.string.no_network);
            return;
        }
        Activity activity = MainActivity.activity;
        int timeout = activity.getResources().getInteger(R.integer.http_timeout);

        try {
            String uri = req.getUri();

            //1. Url und Host identifizieren
            if(baseUrl==null) baseUrl = activity.getResources().getString(R.string.base_url);
            Logger.d("Sync-getHTTPContents:" + baseUrl);

            URL url = new URL(baseUrl);

            //2. Netzwerkprüfung Host
            try {
                InetAddress host = InetAddress.getByName(url.getHost());
                // Only hosts in private address ranges are probed, using the http_timeout
                // resource; a failed lookup is logged and the connection is still attempted.
                if (host.isSiteLocalAddress()) {
                    if (!host.isReachable(timeout)) return;
                }
            }catch(Exception e) {
                Logger.e(e);
            }

            //3. Verbindungsaufbauen
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setReadTimeout(5000); //TODO konfigurierbar
            connection.setConnectTimeout(5000); //TODO konfigurierbar
            connection.setDoInput(true);
            connection.setDoOutput(true);

            if(cookie!=null)
            {
                connection.setRequestProperty("Cookie", cookie);
            }

            //4. Daten senden
            OutputStream osw = connection.getOutputStream();

            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(osw, "UTF-8"));
            writer.write(uri);
            writer.flush();
            writer.close();
            osw.close();

            //5. Verbindunge auswerten
            connection.connect();

            // getHeaderField returns a single value, so only one cookie is kept, replaced whenever
            // a response sets it.
            String szCookie = connection.getHeaderField("Set-Cookie");
            if(szCookie!=null) cookie = szCookie;

            //6. resultierende Stream - holen!
            InputStream in = connection.getInputStream();
            //Zwischenspeicher
            byte[] buffer = new byte[BYTE_BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                if(progressUpdater!=null) progressUpdater.progress(len);
            }
            in.close();
        } catch (ConnectException e) {}
        catch(MalformedURLException e){Logger.e(e);}
        catch(IOException e){Logger.e(e);}
    }

    public static JSONObject getUserStatus()
    {
        // The status object from the reply, or null when there is no reply.
        JSONObject rqo = getJSONServerRequest(new RequestObject("status"));
        return rqo != null ? rqo.optJSONObject("status") : null;
    }

    /**
     * Extra parameters follow HashMap iteration order; the request string may itself carry "&"
     * pairs as the constructor allows.
     */
    public static JSONObject getGenericRequest(String request, HashMap<String, String> pp)
    {
        try{
            RequestObject requestObject = new RequestObject(request);
            for(String key : pp.keySet()){
                requestObject.setKey(key, pp.get(key));
            }
            return getJSONServerRequest(requestObject);
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    public static JSONObject setPaymentSuccess(String item)
    {
        try {
            RequestObject rqo = new RequestObject("appstorepay");
            rqo.setKey("item", item);

            return getJSONServerRequest(rqo).optJSONObject("status");
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Returns the server's error code, or -9 when there is no reply or the reply lacks one; codes
     * 1 and 2 have already shown the login redirect in getJSONServerRequest.
     */
    public static int changeMail(String newmail, String pw)
    {
        try{
            RequestObject req = new RequestObject("changemail");
            req.setKey("mail", newmail);
            req.setKey("passcur", pw);

            return getJSONServerRequest(req).optInt("error", -9);
        }catch(Exception e) {
            Logger.e(e);
        }
        return -9;
    }


    /**
     * Same result rules as changeMail.
     */
    public static int changePassword(String newpass, String oldpass)
    {
        try{
            RequestObject req = new RequestObject("changepass");
            req.setKey("passnew", newpass);
            req.setKey("oldpass", oldpass);
            return getJSONServerRequest(req).optInt("error", -9);
        }catch(Exception e) {
            Logger.e(e);
        }
        return -9;
    }

    public static void serverLogOff()
    {
        // The reply is not read; failures are handled inside getJSONServerRequest.
        RequestObject r = new RequestObject("logoff");
        getJSONServerRequest(r);
    }

    public static JSONObject punkteSenden1(String user, int art)
    {
        try {
            RequestObject rqo = new RequestObject("sendpunkte1");
            rqo.setKey("username", user);
            rqo.setKey("art", ""+art);

            return getJSONServerRequest(rqo).optJSONObject("status");
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Numbers are sent as their decimal text; returns the status field, or -10 on no reply or
     * failure.
     */
    public static int punkteSenden2(int userid, double punkte, int art)
    {
        try {
            RequestObject rqo = new RequestObject("sendpunkte2");
            rqo.setKey("punkte", ""+punkte);
            rqo.setKey("userid", ""+userid);
            rqo.setKey("art", ""+art);
            return getJSONServerRequest(rqo).optInt("status", -10);
        }catch(Exception e) {
            Logger.e(e);
        }
        return -10;
    }

    public static JSONObject punkteSenden3(String code, int transaktion, int art)
    {
        try {
            RequestObject rqo = new RequestObject("sendpunkte3");
            rqo.setKey("transaktion", ""+transaktion);
            rqo.setKey("code", code);
            rqo.setKey("art", ""+art);
            return getJSONServerRequest(rqo).optJSONObject("status");
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Returns the list array, or null when there is no reply, on failure, or when the reply has no
     * list.
     */
    public static JSONArray listTransaktionen(int num) {
        //Daten holen
        try {
            RequestObject rqo = new RequestObject("transaktionen");
            rqo.setKey("num", ""+num);
            JSONObject obj = getJSONServerRequest(rqo);
            return obj.optJSONArray("list");
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }


    /**
     * Returns the status field, or -10 on no reply or failure.
     */
    public static int gutscheinSenden2(int userid, int gutid)
    {
        try {
            RequestObject rqo = new RequestObject("sendgut2");
            rqo.setKey("userid", ""+userid);
            rqo.setKey("gutid", ""+gutid);
            return getJSONServerRequest(rqo).optInt("status", -10);
        }catch(Exception e) {
            Logger.e(e);
        }
        return -10;
    }


    public static JSONArray listGutscheine(int num)
    {
        //Daten holen
        try {
            RequestObject rqo = new RequestObject("lsgut");
            rqo.setKey("num", ""+num);
            JSONObject obj = getJSONServerRequest(rqo);
            return obj.optJSONArray("list");
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * A failed request yields an empty array, though a reply without list still returns null.
     */
    public static JSONArray listPaymentOptions()
    {
        //Daten holen
        try {
            RequestObject rqo = new RequestObject("payment");
            JSONObject obj = getJSONServerRequest(rqo);
            return obj.optJSONArray("list");
        }catch(Exception e) {
            Logger.e(e);
        }
        return new JSONArray();
    }

    /**
     * The token is stored for getUri to attach to every later request and is sent now only if a
     * stored password longer than one character exists.
     */
    public static void sendToken(String token)
    {
        try {
            Logger.d("Send token:" + token);
            Helper.setSetting("TOKEN",token);
            if(Helper.getSetting("password","").length() > 1){
                getJSONServerRequest(new RequestObject("token"));
            }
        }catch(Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Nonzero error codes trigger doError, but the reply is still returned so callers can read
     * error or status. Null means no reply or invalid JSON, since getInt on null throws and is
     * caught.
     */
    public static JSONObject getJSONServerRequest(RequestObject object)
    {
        try{
            JSONObject data = getJSONServerRequestRaw(object);
            int error = data.getInt("error");
            if(error != 0) doError(error);
            return data;
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Like getJSONServerRequest but without doError; the body is decoded with the platform default
     * charset.
     */
    public static JSONObject getJSONServerRequestRaw(RequestObject object)
    {
        try{
            //Daten holen
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            FragmentSync.getHTTPContents(object, os, null);
            if(os.size() <= 0) {
                os.close();
                return null;
            }
            Logger.d("get JSON:" + object + ":" + new String(os.toByteArray()));
            JSONObject data = new JSONObject(new String(os.toByteArray()));
            os.close();
            return data;
        }catch(Exception e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * True only when an active network exists and reports itself connected; it reads the service
     * from MainActivity.activity.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) MainActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
