package com.drarenor.http.client.config;

import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.condition.DWHttpRetryCondition;

import java.util.List;

/**
 * One entry of service-retry-config.json, filled by Gson. The backoff and the conditions are
 * read by DWHttpRetryBackoffDeserializer and DWHttpRetryConditionDeserializer.
 */
public class DWAppServiceRetryConfig {

    private String appId;
    private DWHttpRetryBackoff backoff;
    private List<DWHttpRetryCondition> conditions;

    public String getAppId() {
        return this.appId;
    }

    public DWHttpRetryBackoff getBackoff() {
        return this.backoff;
    }

    public List<DWHttpRetryCondition> getConditions() {
        return this.conditions;
    }
}
