/*
 * Lets Gson turn JSON into a DWHttpRetryBackoff by choosing the concrete class from a "type"
 * field. Only one instance may be created, and creating it registers it with DWGsonProvider.
 * Static register calls map lower-cased type names to classes. deserialize looks up that map and
 * falls back to DWHttpRetrySimpleBackoff.
 */
package com.drarenor.http.serializer;

import com.drarenor.app.container.exceptions.DWSingletonAlreadyExistsException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.DWHttpRetrySimpleBackoff;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DWHttpRetryBackoffDeserializer implements JsonDeserializer<DWHttpRetryBackoff> {

    private static final String KEY_FIELD = "type";
    private static DWHttpRetryBackoffDeserializer singleton;

    /**
     * Creating a second instance throws DWSingletonAlreadyExistsException before anything is
     * registered again.
     */
    public DWHttpRetryBackoffDeserializer(){
        if(singleton != null){
            throw new DWSingletonAlreadyExistsException(this);
        }

        singleton = this;

        DWGsonProvider.registerTypeAdapter(DWHttpRetryBackoff.class, this);
    }

    /**
     * Keys are stored lower-cased by register and looked up lower-cased by deserialize, which
     * makes names case-insensitive.
     */
    private static Map<String, Class<? extends DWHttpRetryBackoff>> backoffTypes = new ConcurrentHashMap<>();

    /**
     * Registering a name that already exists replaces its class. Interfaces are rejected because
     * Gson cannot construct them.
     */
    public static synchronized <T extends DWHttpRetryBackoff> void register(String typeName, Class<T> backoffType) {
        Objects.requireNonNull(typeName);
        Objects.requireNonNull(backoffType);
        if(backoffType.isInterface()) {
            throw new IllegalArgumentException("backoffType can not be interface");
        }

        backoffTypes.put(typeName.toLowerCase(), backoffType);
    }

    @Override
    public DWHttpRetryBackoff deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Input that is not a JSON object fails here, before any type lookup.
        JsonObject jsonObject = json.getAsJsonObject();

        // Check Register
        boolean hasName = jsonObject.has(KEY_FIELD);
        if(hasName){
            String typeName = jsonObject.get(KEY_FIELD).getAsString().toLowerCase();

            Class<?> backoffType = backoffTypes.get(typeName);
            if(backoffType != null){
                // Delegates to Gson for the concrete class, for example {"type":"Linear"} looks up
                // "linear".
                return context.deserialize(jsonObject, backoffType);
            }
        }

        // Reached when "type" is missing or names no registered class, so unknown types quietly
        // get the simple backoff instead of failing.
        return context.deserialize(jsonObject, DWHttpRetrySimpleBackoff.class);
    }

}
