/*
 * Gson deserializer that maps JSON null to null and string values in the seconds-precision
 * pattern, ISO-8601 ones included, to LocalDateTime. JSON objects are handed to
 * LocalDateTime.parse.
 */
package mobi.almerex.driver.api;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

import mobi.almerex.driver.util.UtilsDateTime;

public class LocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime> {

    private static final String TAG = LocalDateTimeDeserializer.class.getSimpleName();
    private static final SimpleDateFormat formatter;

    static {
        // This shares the UtilsDateTime instance, but only its pattern text is read here. Parsing
        // itself goes through UtilsDateTime.toLocalDateTime.
        formatter = UtilsDateTime.SIMPLE_FORMAT_DATE_TIME_WITH_SECONDS;
    }

    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonNull()) return null;

        if (json.isJsonPrimitive()) {
            try {
                // T is the ISO-8601 separator - replace it by a space
                return UtilsDateTime.toLocalDateTime(json.getAsString().replace("T", " "), formatter.toPattern());
            } catch (DateTimeParseException e) {
                Log.e(TAG, "Error deserializing LocalDateTime.", e);
                throw new JsonParseException(e);
            }
        } else {
            // An object is passed to LocalDateTime.parse as its JSON text. This branch is outside
            // the try, so a DateTimeParseException from it is not wrapped in JsonParseException.
            return LocalDateTime.parse(json.getAsJsonObject().toString());
        }
    }
}
