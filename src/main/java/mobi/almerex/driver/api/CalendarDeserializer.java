/*
 * Gson deserializer that parses date-time strings in the app's simple date-time pattern into
 * Calendar values.
 */
package mobi.almerex.driver.api;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mobi.almerex.driver.util.UtilsDateTime;

public class CalendarDeserializer implements JsonDeserializer<Calendar> {

    private static final String TAG = CalendarDeserializer.class.getSimpleName();
    /**
     * SimpleDateFormat is not thread-safe, and this static instance is shared by every
     * deserialization, so each parse holds its lock.
     */
    private static final SimpleDateFormat formatter;

    static {
        // This is a separate SimpleDateFormat built from the shared pattern, so locking it here
        // does not involve the UtilsDateTime instance.
        formatter = new SimpleDateFormat(UtilsDateTime.SIMPLE_FORMAT_DATE_TIME.toPattern());
    }

    @Override
    public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Date date;
        try {
            synchronized (formatter) {
                date = formatter.parse(json.getAsString());
            }

            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // Clearing ZONE_OFFSET marks that field as unset, so the calendar's time zone supplies
            // the offset when the time is next computed.
            c.clear(Calendar.ZONE_OFFSET);

            return c;
        } catch (ParseException e) {
            Log.e(TAG, "Error deserializing calendar.", e);
            // Wrapping the ParseException lets Gson abort the whole response parse with its own
            // exception type.
            throw new JsonParseException(e);
        }
    }
}
