/*
 * Gives static access to the app's private "game" SharedPreferences and offers toast and
 * info-dialog helpers. The helpers post to MainActivity.handler, so worker threads can call them.
 * A small encoder keeps ";name=value;" option strings. Every method reads MainActivity.activity,
 * which must therefore be set before any helper runs.
 */
package world.pickap.casino;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/*
 * A class for some simpyl static helper methods
 */
public class Helper {

    /*
     * Fetch SharedPreferences
     */
    public static SharedPreferences getSettings() {
        return MainActivity.activity.getSharedPreferences("game", Context.MODE_PRIVATE);
    }

    /*
     * get a stoted String Setting
     */
    public static String getSetting(String key, String defaultvalue) {
        SharedPreferences settings = getSettings();
        return settings.getString(key, defaultvalue);
    }

    /*
     * store a setting as String
     */
    public static void setSetting(String key, String value) {
        SharedPreferences settings = getSettings();
        // commit writes synchronously, so the value is stored when the call returns; the long and
        // int variants commit the same way.
        settings.edit().putString(key, value).commit();
    }

    /*
     * get a stored Settings as Long
     */
    public static long getSettingLong(String key, long defaultvalue) {
        SharedPreferences settings = getSettings();
        try {
            // getLong throws ClassCastException when the key holds another type, such as a string,
            // and that case falls back to the default.
            return settings.getLong(key, defaultvalue);
        } catch (Exception e) {
            return defaultvalue;
        }
    }

    /*
     * store a setting as Long
     */
    public static void setSetting(String key, long value) {
        SharedPreferences settings = getSettings();
        settings.edit().putLong(key, value).commit();
    }

    /*
     * get a stored setting as Integer
     */
    public static int getSettingInt(String key, int defaultvalue) {
        SharedPreferences settings = getSettings();
        // Same fallback as getSettingLong when the stored value is not an int.
        try {
            return settings.getInt(key, defaultvalue);
        } catch (Exception e) {
            return defaultvalue;
        }
    }

    /*
     * store a Setting as Integer
     */
    public static void setSetting(String key, int value) {
        SharedPreferences settings = getSettings();
        settings.edit().putInt(key, value).commit();
    }

    /*
     * Display a toast for one value from default string resources
     */
    public static void toast(int resource) {
        // Resolves the resource text on the calling thread, then shows it through the String
        // variant.
        toast(MainActivity.activity.getResources().getString(resource));
    }

    /*
     * Display a toast for one value
     */
    public static void toast(final String text) {
        try {
            // Posting to the main handler lets worker threads, such as the login and register
            // threads, show toasts.
            MainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.activity, text, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Logger.e(e);
        }

    }

    /*
     * Helper for show a Alert
     */
    public static void showInfoDialog(final String titel, final String text) {
        // The dialog is built on the main thread, so callers on any thread can use this.
        MainActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(titel)
                        .setMessage(text)
                        .setNegativeButton("OK", null)
                        .show();
            }
        });
    }

    /*
     * Store options into on sring param
     */
    public static String setOption(String currentOptions, String name, String value) {
        if (currentOptions == null) {
            currentOptions = "";
        }
        // Each option is stored as ";name=value;". The value has "=" changed to "-" and ";" to
        // ",", so it cannot break that format.
        String searchForOption = ";" + name + "=";
        String option = searchForOption + value.replace("=", "-").replace(";", ",") + ";";
        if (currentOptions.contains(searchForOption)) {
            int index = currentOptions.indexOf(searchForOption);
            int endindex = currentOptions.indexOf(";", index + 1);

            // Removes the old pair up to, but not including, its closing ";". E.g. ";a=1;b=2;"
            // with name a and value 5 becomes ";b=2;" here and ";b=2;;a=5;" after the append.
            currentOptions = currentOptions.substring(0, index) + currentOptions.substring(endindex);
        }
        currentOptions = currentOptions + option;
        // Collapses the doubled separators left by the join, giving ";b=2;a=5;" in that example;
        // the second pass also reduces a run of three to one.
        return currentOptions.replace(";;", ";").replace(";;", ";");
    }
}
