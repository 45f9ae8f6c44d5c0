/*
 * Decides, from a request's HttpContext, whether it may be handled as idempotent.
 */
package com.drarenor.http.client.config;

import org.apache.http.protocol.HttpContext;

public interface DWHttpAPIInfoProvider {

    boolean handleAsIdempotent(HttpContext httpContext);
}
