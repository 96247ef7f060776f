package app.common.base.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the service's date-time text, such as "2024-05-01T13:45:00+02:00" or
 * "2024-05-01T11:45:00Z", into a Calendar in the zone of the written offset. Also used for the
 * keys of the week maps.
 */
public class CalendarAdapter implements JsonDeserializer<Calendar> {

    @Override
    public Calendar deserialize(JsonElement json, java.lang.reflect.Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException {
        final String text = json.getAsString();
        // The offset is everything after the 19 characters of date and time, so
        // "2024-05-01T13:45:00+02:00" gives "+02:00" and the zone "GMT+02:00". Text of 19
        // characters or fewer is read as UTC.
        final String offset = text.length() > 19 ? text.substring(19) : "Z";
        final TimeZone zone = TimeZone.getTimeZone("Z".equals(offset) ? "UTC" : "GMT" + offset);
        // A new format is made on each call because SimpleDateFormat keeps state while parsing and
        // cannot be shared between threads.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(zone);
        try {
            final Calendar calendar = Calendar.getInstance(zone);
            // The fields are read in the written zone, so the calendar's instant matches the
            // offset.
            calendar.setTime(format.parse(text.substring(0, Math.min(19, text.length()))));
            return calendar;
        } catch (ParseException e) {
            throw new JsonParseException("Bad date-time: " + text, e);
        }
    }
}
