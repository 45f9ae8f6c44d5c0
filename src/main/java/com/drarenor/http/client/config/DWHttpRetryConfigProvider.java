/*
 * Gives the per-app retry configs, as a list or by app id.
 */
package com.drarenor.http.client.config;

import java.util.List;

public interface DWHttpRetryConfigProvider {

    List<DWAppServiceRetryConfig> getConfigs();

    DWAppServiceRetryConfig getConfig(String appId);
}
