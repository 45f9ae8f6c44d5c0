package com.drarenor.http.client.utils;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.client.DWAppIdProvider;

import org.springframework.core.env.Environment;

public class DWAppUriUtils {

    private static final String URL_PROPERTY_SUFFIX = "Url";

    /**
     * The URL configured for the app id under the Spring property "&lt;appId&gt;Url", the same key
     * rule DWSpringPKVRuleHostAppIdMapMapper reads; null when it is not set.
     */
    public static String getUri(DWAppIdProvider appIdProvider) {
        Environment environment = (Environment) SpringContextUtils.getBean("environment");
        return environment.getProperty(appIdProvider.getAppId() + URL_PROPERTY_SUFFIX);
    }
}
