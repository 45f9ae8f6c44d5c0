package com.drarenor.http.client.condition;

/**
 * Returned by a condition that matched; a retry condition returns null when it does not match.
 */
public class DWHttpRetryConditionMatchResult {
}
