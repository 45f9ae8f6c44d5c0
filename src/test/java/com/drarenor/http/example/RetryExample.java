/*
 * Runs the library as a caller would. joinPlatform prepares the Spring context, the Gson
 * deserializers and the Apollo properties. main then prints the backoffs of every loaded retry
 * config, the app of a host, the idempotence of a general and an EAI call, and an app URI. The
 * tests reuse joinPlatform through TestPlatform and call startContext on their own folders. main
 * calls joinPlatform first, since the loader, the mapper and the provider read what it sets up.
 */
package com.drarenor.http.example;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.DWHttpTargetEAIServiceInfo;
import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.drarenor.http.client.config.DWAppServiceRetryConfig;
import com.drarenor.http.client.config.DWServiceRetryConfigLoader;
import com.drarenor.http.client.config.apollo.DWApolloHttpAPIInfoProvider;
import com.drarenor.http.client.methods.DWHttpGet;
import com.drarenor.http.client.spring.DWSpringPKVRuleHostAppIdMapMapper;
import com.drarenor.http.context.DWHttpContextUtils;
import com.drarenor.http.serializer.DWHttpRetryBackoffDeserializer;
import com.drarenor.http.serializer.DWHttpRetryConditionDeserializer;
import com.obnenia.component.httpclient.api.FileHttpClientConfigProvider;
import com.obnenia.component.httpclient.api.HttpClientConfigProvider;
import com.obnenia.component.mdc.MDCStandInServer;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpCoreContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Uses the library as a caller does, on the small data files under src/test/resources.
 */
public class RetryExample {

    public static void main(String[] args) throws Exception {
        GenericApplicationContext context = joinPlatform(Paths.get("src/test/resources"));

        // load() fills the loader's cache on its first call; each backoff is shown for executions
        // 1 to 3 with no previous wait.
        for (DWAppServiceRetryConfig config : DWServiceRetryConfigLoader.load()) {
            DWHttpRetryBackoff backoff = config.getBackoff();
            System.out.printf("retry config %s: backoffs %d, %d, %d ms%n", config.getAppId(),
                    backoff.calculate(1, 0), backoff.calculate(2, 0), backoff.calculate(3, 0));
        }
        // The host is mapped back through the orderUrl property set in startContext.
        System.out.println("host order.example.com is app "
                + new DWSpringPKVRuleHostAppIdMapMapper(context.getEnvironment()).getFirstAppId("order.example.com"));

        MDCStandInServer mdc = new MDCStandInServer(Collections.singletonMap("order.create", false));
        // start launches the MDC server and returns the address the provider asks about EAI
        // services.
        DWApolloHttpAPIInfoProvider apiInfoProvider = new DWApolloHttpAPIInfoProvider(mdc.start());
        HttpClientContext general = HttpClientContext.create();
        general.setAttribute(DWHttpContextUtils.ATTR_APP_ID, "order");
        // The request goes under HTTP_REQUEST, where DWHttpContextUtils reads its path.
        general.setAttribute(HttpCoreContext.HTTP_REQUEST, new HttpGet("http://order.example.com/api/orders/1"));
        System.out.println("GET /api/orders/1 idempotent: " + apiInfoProvider.handleAsIdempotent(general));
        HttpClientContext eai = HttpClientContext.create();
        eai.setAttribute(DWHttpContextUtils.ATTR_IS_EAI_SERVICE, true);
        // The MDC server lists order.create as not idempotent, so this prints false.
        eai.setAttribute(DWHttpContextUtils.ATTR_EAI_SERVICE_INFO, new DWHttpTargetEAIServiceInfo("order.create", "tenant1"));
        System.out.println("EAI service order.create idempotent: " + apiInfoProvider.handleAsIdempotent(eai));
        mdc.stop();

        // The default lookup reads the orderUrl property.
        System.out.println("app uri of order: " + new DWHttpGet(URI.create("/orders/1")).getAppUriString(() -> "order"));
        context.close();
    }

    /**
     * The platform's and the caller's part: a Spring context with SpringContextUtils, the
     * httpClientConfigProvider bean and the &lt;appId&gt;Url properties, both Gson deserializers, and
     * Apollo reading its namespaces from local files under data/apollo.
     */
    public static GenericApplicationContext joinPlatform(Path data) {
        // The context starts first, so SpringContextUtils holds it before anything looks up beans
        // or properties.
        GenericApplicationContext context = startContext(data, data.resolve("application"));
        // This is built once per process; a second construction throws
        // DWSingletonAlreadyExistsException, as RetryBackoffTest checks.
        new DWHttpRetryBackoffDeserializer();
        // StatusRetryCondition is registered so that its type names resolve when conditions are
        // read.
        DWHttpRetryConditionDeserializer.register(StatusRetryCondition.class);
        // Adding the adapter replaces the shared Gson, so a Gson fetched before this call does not
        // use the condition deserializer.
        DWGsonProvider.registerTypeAdapter(DWHttpRetryCondition.class, new DWHttpRetryConditionDeserializer());
        // These are set before the first Apollo lookup, because the providers that use Apollo are
        // only built after joinPlatform returns.
        System.setProperty("env", "LOCAL");
        System.setProperty("app.id", "retry-example");
        System.setProperty("apollo.cache-dir", data.resolve("apollo").toAbsolutePath().toString());
        return context;
    }

    public static GenericApplicationContext startContext(Path platformFolder, Path applicationFolder) {
        GenericApplicationContext context = new GenericApplicationContext();
        Map<String, Object> appUrls = new HashMap<>();
        // The keys follow the "<appId>Url" rule that DWAppUriUtils and the Spring host mapper
        // read.
        appUrls.put("orderUrl", "http://order.example.com/api");
        appUrls.put("stockUrl", "http://stock.example.com");
        // addFirst gives these values priority over system properties and environment variables
        // with the same keys.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("appUrls", appUrls));
        // Registering the bean makes refresh hand it this context, replacing the static context
        // any earlier context set.
        context.registerBean(SpringContextUtils.class);
        // Platform entries come from platformFolder and application entries from
        // applicationFolder; RetryConfigTest passes a broken folder and a missing folder here.
        context.registerBean("httpClientConfigProvider", HttpClientConfigProvider.class,
                () -> new FileHttpClientConfigProvider(platformFolder, applicationFolder));
        // Only refresh creates the beans and sets the context in SpringContextUtils.
        context.refresh();
        return context;
    }
}
