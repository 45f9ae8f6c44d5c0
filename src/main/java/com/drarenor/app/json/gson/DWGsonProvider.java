package com.drarenor.app.json.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

/**
 * One shared GsonBuilder for the process. The Gson is built again after each registration, so
 * getGson() always knows every registered type adapter.
 */
public class DWGsonProvider {

    private static final GsonBuilder builder = new GsonBuilder();
    private static Gson gson = builder.create();

    public static synchronized Gson getGson() {
        return gson;
    }

    public static synchronized void registerTypeAdapter(Type type, Object typeAdapter) {
        builder.registerTypeAdapter(type, typeAdapter);
        gson = builder.create();
    }
}
