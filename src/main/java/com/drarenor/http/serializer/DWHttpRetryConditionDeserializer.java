/*
 * Lets Gson turn JSON into a DWHttpRetryCondition by choosing the concrete class from a "type"
 * field. Classes are registered under the alias that DWHttpRetryCondition.getAlias gives them.
 * deserialize tries the alias first, then a registered class's full name, then its simple name,
 * all without regard to case. Unlike the backoff deserializer, there is no fallback, so an
 * unmatched or missing type throws.
 */
package com.drarenor.http.serializer;

import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;

public class DWHttpRetryConditionDeserializer implements JsonDeserializer<DWHttpRetryCondition> {

    private static final String KEY_FIELD = "type";

    /**
     * CASE_INSENSITIVE_ORDER makes alias lookup ignore case, and the skip list keeps entries
     * sorted by alias.
     */
    private static Map<String, Class<? extends DWHttpRetryCondition>> matcherTypes = new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);

    public static synchronized <T extends DWHttpRetryCondition> void register(Class<T> matcherClass) {
        Objects.requireNonNull(matcherClass);
        if(matcherClass.isInterface()) {
            throw new IllegalArgumentException("matcherType can not be interface");
        }

        String aliasName = DWHttpRetryCondition.getAlias(matcherClass);
        // A second class with the same alias, in any case, replaces the first.
        matcherTypes.put(aliasName, matcherClass);
    }



    @Override
    public DWHttpRetryCondition deserialize(JsonElement jsonElement,
                                            Type type,
                                            JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        // Check Register
        boolean hasName = jsonObject.has(KEY_FIELD);
        // Stays empty when "type" is missing, so the error message then shows an empty value.
        String typeName = "";
        if(hasName){
            typeName = jsonObject.get(KEY_FIELD).getAsString().toLowerCase();

            // 優先搜索註冊的名稱
            Class<?> matcherType = matcherTypes.get(typeName);
            if(matcherType == null){
                // 找不到再依 Class Name 找
                matcherType = searchConditionByClassName(typeName);
            }

            if(matcherType != null){
                return jsonDeserializationContext.deserialize(jsonObject, matcherType);
            }
        }

        // Thrown both when "type" is absent and when no alias or class name matches.
        throw new IllegalArgumentException(String.format("DWHttpRetryCondition element has no field: %s, or field value: %s can not find mapping condition!", KEY_FIELD, typeName));
    }

    /**
     * Matches the full class name first, for example "com.a.StatusCondition", then the simple
     * name, for example "statuscondition". Among several classes with the same simple name, the
     * one whose alias sorts first wins.
     */
    private Class<? extends DWHttpRetryCondition> searchConditionByClassName(String typeName) {
        Class<? extends DWHttpRetryCondition> targetClass = matcherTypes.values().stream()
                .filter(c -> c.getName().equalsIgnoreCase(typeName))
                .findFirst().orElse(null);

        if(targetClass == null){
            targetClass = matcherTypes.values().stream()
                    .filter(c -> c.getSimpleName().equalsIgnoreCase(typeName))
                    .findFirst().orElse(null);
        }
        return targetClass;
    }
}
