/*
 * Prints timestamped messages to standard output, filtered by the static logLevel: info prints at
 * level 2 or below, debug at 1 or below, and the default of 4 prints neither.
 */
package elnono.wizi.core;

import java.util.Date;

public final class Log {

    //logging LEVELS
    public static int logLevel = 4;

    public static void info(String message) {
        Date now = new Date();

        if (logLevel <= 2) {
            System.out.println("[INFO " + now.toString() + " ] " + message);
        }

    }

    public static void debug(String message) {
        Date now = new Date();

        if (logLevel <= 1) {
            System.out.println("[DEBUG " + now.toString() + " ] " + message);
        }

    }
}
