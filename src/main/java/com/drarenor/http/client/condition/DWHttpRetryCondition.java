package com.drarenor.http.client.condition;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface DWHttpRetryCondition {

    boolean checkIdempotence();

    /**
     * Returns null when the response does not call for a retry.
     */
    DWHttpRetryConditionMatchResult match(HttpResponse response) throws IOException;

    /**
     * Returns null when the exception does not call for a retry.
     */
    DWHttpRetryConditionMatchResult match(IOException ex);

    /**
     * The name a condition class is registered and found under: its fully qualified name.
     */
    static String getAlias(Class<?> conditionClass) {
        return conditionClass.getName();
    }
}
