/*
 * Static, lazily cached loader of retry configurations. Platform and application JSON files come
 * from the httpClientConfigProvider bean and are parsed into DWAppServiceRetryConfig lists.
 * Application entries replace platform entries with an equal appId, and the result is kept in a
 * shared static list. Both load methods synchronize on the class, so concurrent first calls build
 * the list once.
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

public final class DWServiceRetryConfigLoader {
    private static Log log = LogFactory.getLog(DWServiceRetryConfigLoader.class);

    private static String RETRY_CONFIG_FILE_NAME = "service-retry-config.json";
    private static List<DWAppServiceRetryConfig> configs = null;
    public static synchronized List<DWAppServiceRetryConfig> load() {
        return load(false);
    }

    /**
     * 使用平台配置{@link RETRY_CONFIG_FILE_NAME}和应用配置{@link RETRY_CONFIG_FILE_NAME}两部分配置，
     * 且应用配置可覆盖平台配置（若存在同样的appId配置，以应用配置为准）.
     */
    public static synchronized List<DWAppServiceRetryConfig> load(boolean reload) {
        // Returns the cached list unless reload is true or nothing is loaded yet. load() passes
        // false, so the first call does the work and later calls reuse its result.
        if (!reload && configs != null) {
            return configs;
        }
        HttpClientConfigProvider configProvider = (HttpClientConfigProvider)SpringContextUtils.getBean("httpClientConfigProvider");
        List<DWAppServiceRetryConfig> platformConfigs = loadRetryConfigs("platform", RETRY_CONFIG_FILE_NAME, () -> configProvider.getPlatformRetryConfigFile(RETRY_CONFIG_FILE_NAME));
        List<DWAppServiceRetryConfig> applicationConfigs = loadRetryConfigs("application", RETRY_CONFIG_FILE_NAME, ()->configProvider.getApplicationRetryConfigFile(RETRY_CONFIG_FILE_NAME));
        // With platform appIds A and B and application appIds B and C, this keeps only A, and
        // appending gives A, then the application B, then C.
        List<DWAppServiceRetryConfig> uniquePlatformConfigs = platformConfigs.stream()
            .filter(cfg -> applicationConfigs.stream().noneMatch(appCfg -> Objects.equals(cfg.getAppId(), appCfg.getAppId())))
            .collect(Collectors.toList());
        uniquePlatformConfigs.addAll(applicationConfigs);
        configs = uniquePlatformConfigs;
        return configs;
    }

    private static List<DWAppServiceRetryConfig> loadRetryConfigs(String type, String fileName, Supplier<String> retryConfigContentSupplier) {
        List<DWAppServiceRetryConfig> retryConfigs = null;
        try {
            String content = retryConfigContentSupplier.get();
            Gson gson = DWGsonProvider.getGson();
            Type configsType = TypeToken.getParameterized(List.class, DWAppServiceRetryConfig.class).getType();
            retryConfigs = gson.fromJson(content, configsType);
        } catch (Exception e) {
            log.error(String.format("DWServiceRetryConfigLoader load type=%s, file=%s failed!", type, fileName), e);
        }
        // Covers both content that Gson parses to null and a logged failure, so the merge step
        // never receives null.
        if (retryConfigs == null) {
            retryConfigs = new ArrayList<>();
        }
        return retryConfigs;
    }
}
