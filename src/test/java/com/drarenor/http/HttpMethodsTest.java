/*
 * Tests how the four request classes find their app's base URI: by default from the "<appId>Url"
 * Spring property, or from a supplier given to the constructor.
 */
package com.drarenor.http;

import static org.junit.jupiter.api.Assertions.*;

import com.drarenor.http.client.DWAppIdProvider;
import com.drarenor.http.client.methods.DWHttpDelete;
import com.drarenor.http.client.methods.DWHttpGet;
import com.drarenor.http.client.methods.DWHttpPost;
import com.drarenor.http.client.methods.DWHttpPut;

import java.net.URI;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpMethodsTest {

    private static final URI PATH = URI.create("/orders/1");
    /**
     * This is the orderUrl value that RetryExample.startContext puts into the environment.
     */
    private static final String ORDER_URL = "http://order.example.com/api";

    @BeforeAll
    static void joinPlatform() {
        assertNotNull(TestPlatform.CONTEXT);
    }

    @Test
    void appUriFromUrlPropertyByDefault() {
        DWAppIdProvider order = () -> "order";

        assertEquals(ORDER_URL, new DWHttpGet(PATH).getAppUriString(order));
        assertEquals(ORDER_URL, new DWHttpPost(PATH).getAppUriString(order));
        assertEquals(ORDER_URL, new DWHttpPut(PATH).getAppUriString(order));
        assertEquals(ORDER_URL, new DWHttpDelete(PATH).getAppUriString(order));
        // No unknownUrl property is set, so the default lookup gives null.
        assertNull(new DWHttpGet(PATH).getAppUriString(() -> "unknown"));
    }

    @Test
    void appUriFromCustomSupplierAndNullSupplierRefused() {
        // The supplier receives the app id provider and builds the string itself.
        assertEquals("http://custom/order", new DWHttpPost(PATH, p -> "http://custom/" + p.getAppId()).getAppUriString(() -> "order"));
        // The two-argument constructors refuse a null supplier at construction time.
        assertThrows(NullPointerException.class, () -> new DWHttpGet(PATH, null));
        assertThrows(NullPointerException.class, () -> new DWHttpPost(PATH, null));
        assertThrows(NullPointerException.class, () -> new DWHttpPut(PATH, null));
        assertThrows(NullPointerException.class, () -> new DWHttpDelete(PATH, null));
    }
}
