/*
 * Tagged debug, info and warn log calls whose bodies are empty, so nothing is output.
 */
package app.core;

public abstract class AppLog {

    public static void debug(String tag, String msg) {
    }

    public static void info(String tag, String msg) {
    }

    public static void warn(String tag, String msg) {
    }
}
