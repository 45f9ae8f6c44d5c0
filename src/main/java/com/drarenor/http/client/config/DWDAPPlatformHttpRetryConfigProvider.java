/*
 * Loads retry configurations once, at construction, from a platform file and an application file
 * of the same name, both read through the httpClientConfigProvider Spring bean. It merges them so
 * an application entry replaces any platform entry with the same appId. The merged list is then
 * returned as is by getConfigs and searched by appId in getConfig.
 */
package com.drarenor.http.client.config;

import com.obnenia.component.httpclient.api.HttpClientConfigProvider;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWDAPPlatformHttpRetryConfigProvider implements DWHttpRetryConfigProvider {
    private static Log log = LogFactory.getLog(DWDAPPlatformHttpRetryConfigProvider.class);

    private static String RETRY_CONFIG_FILE_NAME = "service-retry-config.json";
    private List<DWAppServiceRetryConfig> configs;

    public DWDAPPlatformHttpRetryConfigProvider() {
        this.loadConfig();
    }

    /**
     * 使用平台配置{@link RETRY_CONFIG_FILE_NAME}和应用配置{@link RETRY_CONFIG_FILE_NAME}两部分配置，
     * 且应用配置可覆盖平台配置（若存在同样的appId配置，以应用配置为准）.
     */
    private void loadConfig() {
        // The bean is looked up while the constructor runs, so the Spring context must already be
        // available.
        HttpClientConfigProvider configProvider = (HttpClientConfigProvider)SpringContextUtils.getBean("httpClientConfigProvider");
        List<DWAppServiceRetryConfig> platformConfigs = loadRetryConfigs("platform", RETRY_CONFIG_FILE_NAME, () -> configProvider.getPlatformRetryConfigFile(RETRY_CONFIG_FILE_NAME));
        List<DWAppServiceRetryConfig> applicationConfigs = loadRetryConfigs("application", RETRY_CONFIG_FILE_NAME, ()->configProvider.getApplicationRetryConfigFile(RETRY_CONFIG_FILE_NAME));
        // Keeps platform entries whose appId no application entry shares, with Objects.equals
        // treating two null appIds as equal. Application entries are appended afterwards, so
        // surviving platform entries come first.
        List<DWAppServiceRetryConfig> uniquePlatformConfigs = platformConfigs.stream()
            .filter(cfg -> applicationConfigs.stream().noneMatch(appCfg -> Objects.equals(cfg.getAppId(), appCfg.getAppId())))
            .collect(Collectors.toList());
        uniquePlatformConfigs.addAll(applicationConfigs);
        this.configs = uniquePlatformConfigs;
    }

    private static List<DWAppServiceRetryConfig> loadRetryConfigs(String type, String fileName, Supplier<String> retryConfigContentSupplier) {
        List<DWAppServiceRetryConfig> retryConfigs = null;
        try {
            String content = retryConfigContentSupplier.get();
            Gson gson = DWGsonProvider.getGson();
            Type configsType = TypeToken.getParameterized(List.class, DWAppServiceRetryConfig.class).getType();
            retryConfigs = gson.fromJson(content, configsType);
        } catch (Exception e) {
            log.error(String.format("DWDAPPlatformHttpRetryConfigProvider load type=%s, file=%s failed!", type, fileName), e);
        }
        // Gson gives null for null or empty content, and any exception is logged and swallowed, so
        // both cases fall back to an empty list.
        if (retryConfigs == null) {
            retryConfigs = new ArrayList<>();
        }
        return retryConfigs;
    }

    @Override
    public List<DWAppServiceRetryConfig> getConfigs() {
        return this.configs;
    }

    @Override
    public DWAppServiceRetryConfig getConfig(String appId) {
        // Returns the first entry whose appId equals the argument, a null appId included, or null
        // when none does.
        return this.configs.stream().filter(config -> Objects.equals(config.getAppId(), appId)).findFirst().orElse(null);
    }
}
