/*
 * Builds a map from app ID to host out of Spring environment properties whose names end in "Url",
 * and hands that map to the DWHTTPHostAppIdMapMapper superclass. All enumerable property sources
 * are scanned first to collect the property names. Each name is then resolved through the
 * environment and parsed as a URI to take its host. Names whose values fail to parse are logged
 * and skipped. The result is logged once when it is built.
 */
package com.drarenor.http.client.spring;

import com.drarenor.http.client.DWHTTPHostAppIdMapMapper;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

public class DWSpringPKVRuleHostAppIdMapMapper extends DWHTTPHostAppIdMapMapper {
    private static Log log = LogFactory.getLog(DWSpringPKVRuleHostAppIdMapMapper.class);

    public DWSpringPKVRuleHostAppIdMapMapper(ConfigurableEnvironment configurableEnvironment) {
        super(createHostAppIdMap(configurableEnvironment));
    }

    private DWSpringPKVRuleHostAppIdMapMapper(Map<String, String> appIdHostMap) {
        super(appIdHostMap);
    }

    private static Map<String, String> createHostAppIdMap(ConfigurableEnvironment configurableEnvironment){
        // Keys compare case-insensitively, so "orderUrl" and "OrderUrl" share one entry, and the
        // one put last wins.
        Map<String, String> hostAppIdMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        // A set, so a name defined in several property sources is handled only once.
        Set<String> urlPropertySet = new HashSet<>();

        for (PropertySource p : configurableEnvironment.getPropertySources()) {
            // Only enumerable sources can list their names; other sources add no entries.
            if(p instanceof EnumerablePropertySource){
                EnumerablePropertySource enumerablePropertySource = ((EnumerablePropertySource)p);
                String[] propertyNames = enumerablePropertySource.getPropertyNames();

                urlPropertySet.addAll(
                        Arrays.stream(propertyNames)
                                .filter(n -> n.endsWith("Url"))
                                .collect(Collectors.toSet()));
            }
        }

        String suffix = "Url";
        for (String urlProperty : urlPropertySet) {
            if ((urlProperty!=null)&&(urlProperty.endsWith(suffix))){
                // Strips the suffix, for example "orderUrl" becomes app ID "order".
                String appId = urlProperty.substring(0, urlProperty.length() - suffix.length());

                try {
                    String host = (new URI(configurableEnvironment.getProperty(urlProperty))).getHost();

                    if (host != null)
                        hostAppIdMap.put(appId, host);
                } catch (Throwable e) {
                    log.warn(String.format("createHostAppIdMap analyze key=%s failed.", urlProperty));
                }
            }
        }

        log.info(String.format("HTTP Retry Host and App ID mapping map(size=%s) = %s", hostAppIdMap.size(), hostAppIdMap));

        return hostAppIdMap;
    }


}
