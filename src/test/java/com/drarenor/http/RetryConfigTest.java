/*
 * Tests the retry config sources: the JSON read by DWJsonHttpRetryConfigProvider, and the platform
 * provider that merges platform and application entries. It also tests that provider's result on
 * broken or missing files, and the caching in DWServiceRetryConfigLoader. The backoffs and
 * conditions in the entries come from the deserializers that TestPlatform registers with the
 * shared Gson.
 */
package com.drarenor.http;

import static org.junit.jupiter.api.Assertions.*;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.client.DWHttpRetrySimpleBackoff;
import com.drarenor.http.client.config.DWAppServiceRetryConfig;
import com.drarenor.http.client.config.DWDAPPlatformHttpRetryConfigProvider;
import com.drarenor.http.client.config.DWJsonHttpRetryConfigProvider;
import com.drarenor.http.client.config.DWServiceRetryConfigLoader;
import com.drarenor.http.example.RetryExample;
import com.drarenor.http.example.StatusRetryCondition;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

class RetryConfigTest {

    @BeforeAll
    static void joinPlatform() {
        assertNotNull(TestPlatform.CONTEXT);
    }

    private static List<String> appIds(List<DWAppServiceRetryConfig> configs) {
        return configs.stream().map(DWAppServiceRetryConfig::getAppId).collect(Collectors.toList());
    }

    @Test
    void readsClasspathConfigWithBackoffAndConditions() {
        // The shared Gson is passed in so that the backoff and condition deserializers apply.
        DWJsonHttpRetryConfigProvider provider = new DWJsonHttpRetryConfigProvider(DWGsonProvider.getGson());

        DWAppServiceRetryConfig order = provider.getConfig("order");
        assertEquals(2, provider.getConfigs().size());
        assertEquals(DWHttpRetrySimpleBackoff.class, order.getBackoff().getClass());
        // The order entry's backoff gives 4000 at the second execution; the merged provider below
        // gives 3000 for the same call.
        assertEquals(4000, order.getBackoff().calculate(2, 0));
        assertEquals(StatusRetryCondition.class, order.getConditions().get(0).getClass());
        // An app id without an entry gives null.
        assertNull(provider.getConfig("billing"));
    }

    @Test
    void applicationEntryReplacesPlatformEntry() {
        DWDAPPlatformHttpRetryConfigProvider provider = new DWDAPPlatformHttpRetryConfigProvider();

        // Entries keep this order after the merge, and the application entry for order replaces
        // its platform entry.
        assertEquals(Arrays.asList("stock", "order", "billing"), appIds(provider.getConfigs()));
        assertEquals(3000, provider.getConfig("order").getBackoff().calculate(2, 0));
        assertEquals(800, provider.getConfig("stock").getBackoff().calculate(2, 0));
    }

    @Test
    void brokenOrMissingFilesGiveEmptyList(@TempDir Path folder) throws IOException {
        // The platform folder holds unreadable JSON, and the application folder does not exist.
        Files.write(folder.resolve("service-retry-config.json"), "[{broken".getBytes());
        // Starting this context makes its SpringContextUtils bean replace the static context, so
        // the providers read these folders.
        GenericApplicationContext context = RetryExample.startContext(folder, folder.resolve("missing"));
        try {
            assertTrue(new DWDAPPlatformHttpRetryConfigProvider().getConfigs().isEmpty());
            // The true flag forces a reload, which also gives an empty list instead of failing.
            assertTrue(DWServiceRetryConfigLoader.load(true).isEmpty());
        } finally {
            context.close();
            // This restores the static context and reloads the loader cache, so later tests see
            // the platform data again.
            new SpringContextUtils().setApplicationContext(TestPlatform.CONTEXT);
            DWServiceRetryConfigLoader.load(true);
        }
    }

    @Test
    void loaderCachesMergeUntilReload() {
        List<DWAppServiceRetryConfig> configs = DWServiceRetryConfigLoader.load();

        assertEquals(Arrays.asList("stock", "order", "billing"), appIds(configs));
        // Without the flag, load returns the cached list itself.
        assertSame(configs, DWServiceRetryConfigLoader.load());
        List<DWAppServiceRetryConfig> reloaded = DWServiceRetryConfigLoader.load(true);
        // A reload builds a new list with the same app ids.
        assertNotSame(configs, reloaded);
        assertEquals(appIds(configs), appIds(reloaded));
    }
}
