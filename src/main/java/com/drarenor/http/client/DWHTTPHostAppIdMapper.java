package com.drarenor.http.client;

/**
 * Maps service appids to the hosts they are served from, and back.
 */
public interface DWHTTPHostAppIdMapper {

    String[] getAppIds(String host);

    String getFirstAppId(String host);

    String getHost(String appid);
}
