/*
 * Holds one shared date pattern for file names: year, month, day, an underscore, then hour, minute
 * and second, in the default locale.
 */
package app.media;

import java.text.SimpleDateFormat;

public class TimestampFormat {
public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
}
