/*
 * Tests both host and app-id mappers: one built from an appId-to-host map, and one read from
 * Spring "<appId>Url" properties. It covers host case, unknown keys and URLs that cannot be used.
 */
package com.drarenor.http;

import static org.junit.jupiter.api.Assertions.*;

import com.drarenor.http.client.DWHTTPHostAppIdMapMapper;
import com.drarenor.http.client.spring.DWSpringPKVRuleHostAppIdMapMapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.StandardEnvironment;

class HostAppIdMapperTest {

    @Test
    void mapsHostsAndAppIdsIgnoringHostCase() {
        // A LinkedHashMap keeps put order, which the expected array order and the "order" result
        // of getFirstAppId rest on; two entries share one host in different case.
        Map<String, String> appIdHosts = new LinkedHashMap<>();
        appIdHosts.put("order", "Shop.example.com");
        appIdHosts.put("stock", "shop.example.com");
        appIdHosts.put("billing", "pay.example.com");
        DWHTTPHostAppIdMapMapper mapper = new DWHTTPHostAppIdMapMapper(appIdHosts);

        assertArrayEquals(new String[] {"order", "stock"}, mapper.getAppIds("SHOP.example.com"));
        assertEquals("order", mapper.getFirstAppId("shop.example.com"));
        // getHost is expected to give the host as it was put in, not lower-cased.
        assertEquals("pay.example.com", mapper.getHost("billing"));
        assertNull(mapper.getFirstAppId("other.example.com"));
    }

    @Test
    void nullMapGivesEmptyResults() {
        // A null map is accepted and treated as empty.
        DWHTTPHostAppIdMapMapper mapper = new DWHTTPHostAppIdMapMapper(null);

        assertEquals(0, mapper.getAppIds("shop.example.com").length);
        assertNull(mapper.getFirstAppId("shop.example.com"));
        assertNull(mapper.getHost("order"));
    }

    @Test
    void readsUrlPropertiesAndSkipsThoseWithoutHost() {
        // Only keys ending in Url count: relative has no host and broken is not a valid URI, so
        // both are skipped, and shopName lacks the suffix.
        Map<String, Object> properties = new HashMap<>();
        properties.put("orderUrl", "http://shop.example.com:8080/api");
        properties.put("stockUrl", "https://SHOP.example.com");
        properties.put("relativeUrl", "/api/relative");
        properties.put("brokenUrl", "http://bad host/");
        properties.put("shopName", "http://name.example.com");
        StandardEnvironment environment = new StandardEnvironment();
        // addFirst puts these properties ahead of the environment's system sources.
        environment.getPropertySources().addFirst(new MapPropertySource("test", properties));
        DWSpringPKVRuleHostAppIdMapMapper mapper = new DWSpringPKVRuleHostAppIdMapMapper(environment);

        assertArrayEquals(new String[] {"order", "stock"}, mapper.getAppIds("shop.example.com"));
        // The app id lookup ignores case, and the port and path are dropped from the host.
        assertEquals("shop.example.com", mapper.getHost("ORDER"));
        assertNull(mapper.getHost("relative"));
        assertNull(mapper.getHost("broken"));
        assertEquals(0, mapper.getAppIds("name.example.com").length);
    }
}
