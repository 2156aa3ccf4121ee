package at.privatra.sdk.core;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date conversion between the SDK's text formats and Date, always in UTC.
 */
public final class BCDateTimeUtil {

    public static final String DATE_FORMAT_SHORT_UTC = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private BCDateTimeUtil() {
    }

    /**
     * @return the date, or null when the text does not match the format
     */
    public static Date dateFromString(String text, String format) {
        try {
            return formatter(format).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String dateToString(Date date, String format) {
        return date == null ? null : formatter(format).format(date);
    }

    private static SimpleDateFormat formatter(String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }
}
