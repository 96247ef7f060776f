/*
 * Gson deserializer that turns a JSON string holding a time-zone id into a java.util.TimeZone by
 * handing it to TimeZone.getTimeZone.
 */
package app.common.base.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.TimeZone;

/**
 * Reads a time-zone id such as "Europe/Vienna" into a TimeZone.
 */
public class TimeZoneAdapter implements JsonDeserializer<TimeZone> {

    @Override
    public TimeZone deserialize(JsonElement json, java.lang.reflect.Type typeOfT,
                                JsonDeserializationContext context) throws JsonParseException {
        // An id that TimeZone does not recognise yields GMT rather than an exception.
        return TimeZone.getTimeZone(json.getAsString());
    }
}
