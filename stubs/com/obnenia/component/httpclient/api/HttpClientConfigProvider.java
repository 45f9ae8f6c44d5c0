/*
 * Stand-in for the platform's HttpClientConfigProvider interface, which is not published. It holds
 * only the members this library calls; it is not packaged in the library's jar.
 */
package com.obnenia.component.httpclient.api;

public interface HttpClientConfigProvider {

    /**
     * The text of the platform's config file of that name, or null when there is none.
     */
    String getPlatformRetryConfigFile(String fileName);

    /**
     * The text of the application's config file of that name, or null when there is none.
     */
    String getApplicationRetryConfigFile(String fileName);
}
