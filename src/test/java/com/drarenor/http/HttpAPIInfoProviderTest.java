/*
 * Tests DWApolloHttpAPIInfoProvider on both kinds of call. For a general call, the method and path
 * are checked against Apollo namespace data; for an EAI call, the service name is looked up at an
 * MDC server over HTTP. Each test builds an HttpClientContext holding the attributes that
 * DWHttpContextUtils reads, and the last test checks the default provider.
 */
package com.drarenor.http;

import static org.junit.jupiter.api.Assertions.*;

import com.drarenor.http.client.DWHttpTargetEAIServiceInfo;
import com.drarenor.http.client.config.apollo.DWApolloHttpAPIInfoProvider;
import com.drarenor.http.client.config.apollo.DWDefaultHttpAPIInfoProvider;
import com.drarenor.http.context.DWHttpContextUtils;
import com.obnenia.component.mdc.MDCStandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpCoreContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpAPIInfoProviderTest {

    @BeforeAll
    static void joinPlatform() {
        // Reading CONTEXT forces TestPlatform's static setup, so Apollo, Gson and the Spring
        // context are ready before any test runs.
        assertNotNull(TestPlatform.CONTEXT);
    }

    private static HttpClientContext generalCall(HttpRequest request) {
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute(DWHttpContextUtils.ATTR_APP_ID, "order");
        // HTTP_REQUEST is the attribute HttpClientContext.getRequest returns, which
        // DWHttpContextUtils.getServicePath parses for the path.
        context.setAttribute(HttpCoreContext.HTTP_REQUEST, request);
        return context;
    }

    private static HttpClientContext eaiCall(String serviceName) {
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute(DWHttpContextUtils.ATTR_IS_EAI_SERVICE, true);
        // A null name leaves the service info unset, for the case of an EAI call without service
        // info.
        if (serviceName != null) {
            context.setAttribute(DWHttpContextUtils.ATTR_EAI_SERVICE_INFO, new DWHttpTargetEAIServiceInfo(serviceName, "tenant1"));
        }
        return context;
    }

    @Test
    void generalApiIdempotenceFromApolloNamespaces() {
        // The MDC address is null here, so this test depends only on the Apollo data for general
        // calls.
        DWApolloHttpAPIInfoProvider provider = new DWApolloHttpAPIInfoProvider(null);
        HttpClientContext allowed = generalCall(new HttpGet("http://order.example.com/api/orders/1"));

        assertTrue(provider.handleAsIdempotent(allowed));
        // The answer is also stored in the context, where isIdempotence reads it later.
        assertEquals(Boolean.TRUE, DWHttpContextUtils.isIdempotence(allowed));
        // This uses the same path as the allowed GET but with DELETE, so idempotence depends on
        // the method as well as the path.
        assertFalse(provider.handleAsIdempotent(generalCall(new HttpDelete("http://order.example.com/api/orders/1"))));
        assertTrue(provider.handleAsIdempotent(generalCall(new HttpDelete("http://order.example.com/api/items/a/b"))));
        assertTrue(provider.handleAsIdempotent(generalCall(new HttpPost("http://order.example.com/api/stock/5"))));
        assertFalse(provider.handleAsIdempotent(generalCall(new HttpGet("http://order.example.com/api/unknown"))));
        assertTrue(provider.handleAsIdempotent(generalCall(new HttpPost("http://order.example.com/restful/service/stock/query"))));
    }

    @Test
    void eaiServiceIdempotenceFromMdc() throws Exception {
        Map<String, Boolean> apis = new HashMap<>();
        apis.put("order.query", true);
        apis.put("order.create", false);
        MDCStandInServer mdc = new MDCStandInServer(apis);
        try {
            // start returns the address that the provider calls.
            DWApolloHttpAPIInfoProvider provider = new DWApolloHttpAPIInfoProvider(mdc.start());

            assertTrue(provider.handleAsIdempotent(eaiCall("order.query")));
            assertFalse(provider.handleAsIdempotent(eaiCall("order.create")));
            // Names the MDC server does not list, and calls without service info, are answered
            // false.
            assertFalse(provider.handleAsIdempotent(eaiCall("order.unknown")));
            assertFalse(provider.handleAsIdempotent(eaiCall(null)));
            // A provider given an empty MDC address also answers false, even for order.query.
            assertFalse(new DWApolloHttpAPIInfoProvider("").handleAsIdempotent(eaiCall("order.query")));
        } finally {
            mdc.stop();
        }
    }

    @Test
    void mdcErrorStatusIsReleasedBeforeItsRetry() throws Exception {
        // The handler runs on a server thread while the test thread reads the set, hence a
        // concurrent set; each distinct client port stands for one connection.
        Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();
        HttpServer busyOnce = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busyOnce.createContext("/", exchange -> {
            // first is read before the add, so only the first request gets the 503, and every
            // later one gets the JSON with data.idempotency true.
            boolean first = clientPorts.isEmpty();
            clientPorts.add(exchange.getRemoteAddress().getPort());
            byte[] body = (first ? "busy" : "{\"data\":{\"idempotency\":true}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(first ? 503 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        busyOnce.start();
        try {
            String mdcUrl = "http://127.0.0.1:" + busyOnce.getAddress().getPort();
            // A true result shows that the provider retried after the 503 and read the second
            // answer.
            assertTrue(new DWApolloHttpAPIInfoProvider(mdcUrl).handleAsIdempotent(eaiCall("order.query")));
            // The 503 answer is read off before the retry, so the pooled connection serves it again.
            assertEquals(1, clientPorts.size());
        } finally {
            busyOnce.stop(0);
        }
    }

    @Test
    void defaultProviderTreatsEveryApiAsIdempotent() {
        // An empty context, with no app id or request, still gives true.
        assertTrue(new DWDefaultHttpAPIInfoProvider().handleAsIdempotent(HttpClientContext.create()));
    }
}
