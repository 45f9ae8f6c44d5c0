/*
 * Supplies the app id that a request targets, through getAppId.
 */
package com.drarenor.http.client;

public interface DWAppIdProvider {

    String getAppId();
}
