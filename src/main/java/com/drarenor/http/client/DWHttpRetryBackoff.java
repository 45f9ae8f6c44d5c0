package com.drarenor.http.client;

public interface DWHttpRetryBackoff {

    /**
     * Returns the wait in milliseconds before the given execution is retried.
     */
    long calculate(int executionCount, long previousBackoff);
}
