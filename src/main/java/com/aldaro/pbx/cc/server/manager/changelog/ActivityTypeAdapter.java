/*
 * Converts ActivityType values to and from fixed JSON string tokens for Gson, so the change log
 * holds actions as strings rather than enum names. Both directions use the same three tokens, so a
 * value written by serialize is read back by deserialize.
 */
package com.aldaro.pbx.cc.server.manager.changelog;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ActivityTypeAdapter implements JsonSerializer<ActivityType>, JsonDeserializer<ActivityType> {

	@Override
    public JsonElement serialize(ActivityType src, Type type, JsonSerializationContext jsc) {

        // ADD, CHANGE and DELETE each map to their own token, and any other constant falls through
        // to the exception below.
        switch (src) {
		case ADD:
			return new JsonPrimitive("change_log_add_action");
		case CHANGE:
			return new JsonPrimitive("change_log_change_action");
		case DELETE:
			return new JsonPrimitive("change_log_delete_action");
		default:
			break;		
        
        }
        throw new IllegalArgumentException("Values is not supported");
    }

    @Override
    public ActivityType deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonPrimitive throws if the element is an object or array, and a primitive that
        // matches none of the three tokens ends in IllegalArgumentException.
        if ("change_log_add_action".equals(json.getAsJsonPrimitive().getAsString())) {
            return ActivityType.ADD;
        }
        else
        if ("change_log_change_action".equals(json.getAsJsonPrimitive().getAsString())) {
            return ActivityType.CHANGE;
        } else
        if ("change_log_delete_action".equals(json.getAsJsonPrimitive().getAsString())) {
            return ActivityType.DELETE;
        } 
        
        throw new IllegalArgumentException("Unknown value for ActivityType");
    }
   
}
