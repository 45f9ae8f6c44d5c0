package com.drarenor.http.client.config.apollo;

import com.drarenor.http.client.config.DWHttpAPIInfoProvider;

import org.apache.http.protocol.HttpContext;

/**
 * The DWDefaultHttpAPIInfoProvider is provide API info related with service, for instance, report
 * whether one API is idempotent or not.
 */
public class DWDefaultHttpAPIInfoProvider implements DWHttpAPIInfoProvider {
    /**
     * Fallback provider with no lookup at all.
     */
    public DWDefaultHttpAPIInfoProvider() {
    }
    
    @Override
    public boolean handleAsIdempotent(HttpContext httpContext) {
        // Every request is reported as idempotent, so an idempotence check never blocks a retry.
        return true;
    }
}
