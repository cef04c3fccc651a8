/*
 * Formats and parses UTC timestamps with milliseconds through one shared SimpleDateFormat. Both
 * methods are synchronized because SimpleDateFormat keeps state while it works. A parse failure is
 * rethrown as JSONException for callers that read JSON.
 */
package datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;

/** ISO-8601 dates in UTC, with milliseconds. */
public final class DateFormatter {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private DateFormatter() {
    }

    public static synchronized String format(Date date) {
        return FORMAT.format(date);
    }

    public static synchronized Date parse(String text) throws JSONException {
        try {
            return FORMAT.parse(text);
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
