package world.pickap.casino;

/*
 * A class for log anything, it use System.out for log.
 *
 * For the log output it use the stack top caller like logger messages.
 */
public class Logger {

    /*
     * Internal log message
     *
     * @param msg Message that should write into log
     */
    private static void doLog(String msg) {
        // get the stack trace
        StackTraceElement stack[] = Thread.currentThread().getStackTrace();
        StackTraceElement ele = null;
        // skip the logger frames to find the caller
        for (int a = 2; a < stack.length; a++) {
            ele = stack[a];
            if (ele.getClassName().indexOf("Logger") >= 0 || ele.getClassName().indexOf("StackTraceElement") >= 0)
                continue;
            else {
                break;
            }
        }

        int pos = ele.getClassName().lastIndexOf(".");
        System.out.println("casinoApp:(" + ele.getClassName().substring(pos + 1) + "." + ele.getMethodName() + "(" + (ele.getLineNumber()) + "): " + msg);
    }

    /*
     * method for log single string value
     *
     * @param msg - string to log
     */
    public static void d(String msg) {
        if(msg == null) {
            msg = "NULL";
        }
        doLog(msg);
    }


    /*
     * Log a Exception an print it
     *
     * @param e Exception to log anbd print stracktrace
     */
    public static void e(Exception e) {
        if (e != null) {
            doLog("Exception:" + e.getLocalizedMessage());
            e.printStackTrace();
        } else {
            doLog("Exception: was null" );
        }
    }

    /*
     * Log a Exception an print it
     *
     * @param tag A text before the exception message
     * @param e Exception to log anbd print stracktrace
     */
    public static void e(String tag, Exception e) {
        doLog("Exception:" + tag + ":" + e.getLocalizedMessage());
        e.printStackTrace();
    }

    /*
     * log a tag => value pair
     *
     * @param tag The tag for value
     * @param value The value to log
     */
    public static void d(String tag, String value) {
        log(tag + ":" + value);
    }

    /*
     * log a tag => value pair
     *
     * @param tag The tag for value
     * @param value1 The first value to log
     * @param value2 The second value to log
     */
    public static void d(String tag, String value1, String value2) {
        log(tag + ":" + value1 + ":" + value2);
    }

    /*
     * log a tag => value pair
     *
     * @param tag The tag for value
     * @param value1 The first value to log
     * @param value2 The second value to log
     * @param value3 The third value to log
     */
    public static void d(String tag, String value1, String value2, String value3) {
        log(tag + ":" + value1 + ":" + value2 + ":" + value3);
    }



    /*
     * Log a single message
     *
     * @param msg Message to log
     */
    public static void log(String msg) {
        doLog(msg);
    }

    /*
     * Log a double value
     *
     * @param tag The first log value
     * @param value The second log value
     */
    public static void log(String tag, String value) {
        log(tag + ":" + value);
    }

    /*
     * Log a tripple value
     *
     * @param tag The first log value
     * @param value1 The second log value
     * @param value2 The third log value
     */
    public static void log(String tag, String value1, String value2) {
        log(tag + ":" + value1 + ":" + value2);
    }

    /*
     * Log a four log values
     *
     * @param value1 The first log value
     * @param value2 The second log value
     * @param value3 The third log value
     * @param value4 The fourth log value
     */
    public static void log(String value1, String value2, String value3, String value4) {
        log(value1 + ":" + value2 + ":" + value3 + ":" + value4);
    }

}
