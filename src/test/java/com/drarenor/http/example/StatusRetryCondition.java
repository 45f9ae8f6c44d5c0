/*
 * A retry condition that matches the listed status codes and every I/O error, read from JSON that
 * holds a statuses array.
 */
package com.drarenor.http.example;

import com.drarenor.http.client.condition.DWAbstractHttpRetryCondition;
import com.drarenor.http.client.condition.DWHttpRetryConditionMatchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * The example's own retry condition: a retry on the listed statuses and on any I/O error.
 */
public class StatusRetryCondition extends DWAbstractHttpRetryCondition {

    /**
     * The list starts empty, so a condition read without statuses matches no status code.
     */
    private List<Integer> statuses = new ArrayList<>();

    @Override
    protected boolean matchStatusCode(int statusCode) {
        return this.statuses.contains(statusCode);
    }

    @Override
    protected DWHttpRetryConditionMatchResult matchCore(HttpResponse response) {
        // Any non-null result asks for a retry; this one carries no data.
        return new DWHttpRetryConditionMatchResult();
    }

    @Override
    protected DWHttpRetryConditionMatchResult matchCore(IOException ex) {
        return new DWHttpRetryConditionMatchResult();
    }
}
