/*
 * Truncates to whole seconds, e.g. 1999 gives "0:01", and lets minutes pass 59, so 3600000 gives
 * "60:00".
 */
package com.torvolix.gas;

/**
 * Formats a time in milliseconds as "m:ss", e.g. 0 gives "0:00" and 75000 gives "1:15".
 */
final class TimeFormatter {

    static String format(int millis) {
        int seconds = millis / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + ((seconds < 10) ? ":0" : ":") + seconds;
    }
}
