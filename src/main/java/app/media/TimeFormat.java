package app.media;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 75500 as "01:15".
 */
public class TimeFormat {
    public static String format(long ms) {
        return String.format(Locale.US, "%02d:%02d", ms / 1000 / 60, ms / 1000 % 60);
    }
}
