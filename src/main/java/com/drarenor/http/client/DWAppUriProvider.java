/*
 * Turns an app id into the base URI string of that app.
 */
package com.drarenor.http.client;

public interface DWAppUriProvider {

    String getAppUriString(DWAppIdProvider appIdProvider);
}
