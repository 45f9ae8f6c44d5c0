/*
 * Tests the values of DWHttpRetrySimpleBackoff and tests DWHttpRetryBackoffDeserializer, which
 * picks a backoff class by the JSON type field and refuses both a second instance and interface
 * types.
 */
package com.drarenor.http;

import static org.junit.jupiter.api.Assertions.*;

import com.drarenor.app.container.exceptions.DWSingletonAlreadyExistsException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.DWHttpRetrySimpleBackoff;
import com.drarenor.http.serializer.DWHttpRetryBackoffDeserializer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RetryBackoffTest {

    /**
     * The class is public and has a no-argument constructor so the deserializer can build it;
     * delay is filled from the JSON.
     */
    public static class FixedBackoff implements DWHttpRetryBackoff {
        private long delay;

        @Override
        public long calculate(int executionCount, long previousBackoff) {
            return this.delay;
        }
    }

    @BeforeAll
    static void joinPlatform() {
        assertNotNull(TestPlatform.CONTEXT);
    }

    @Test
    void simpleBackoffGrowsByFactorUpToMaximum() {
        DWHttpRetrySimpleBackoff backoff = new DWHttpRetrySimpleBackoff(1000, 10000, 2);

        // The expected values are 1000, 4000 and 8000, and the fourth is held at the 10000
        // maximum.
        assertEquals(1000, backoff.calculate(1, 0));
        assertEquals(4000, backoff.calculate(2, 1000));
        assertEquals(8000, backoff.calculate(3, 4000));
        assertEquals(10000, backoff.calculate(4, 8000));
        // A negative first backoff yields 0 rather than a negative wait.
        assertEquals(0, new DWHttpRetrySimpleBackoff(-1000, 10000, 2).calculate(1, 0));
    }

    @Test
    void readsRegisteredTypeElseSimpleBackoff() {
        DWHttpRetryBackoffDeserializer.register("fixed", FixedBackoff.class);

        // The type is registered as fixed but written as FIXED, so the type lookup ignores case.
        DWHttpRetryBackoff fixed = DWGsonProvider.getGson().fromJson("{\"type\":\"FIXED\",\"delay\":7}", DWHttpRetryBackoff.class);
        // An unregistered type falls back to the simple backoff, whose firstBackoff is read as
        // 300.
        DWHttpRetryBackoff unknown = DWGsonProvider.getGson().fromJson("{\"type\":\"nope\",\"firstBackoff\":300}", DWHttpRetryBackoff.class);

        assertEquals(7, fixed.calculate(5, 0));
        assertEquals(DWHttpRetrySimpleBackoff.class, unknown.getClass());
        assertEquals(300, unknown.calculate(1, 0));
    }

    @Test
    void refusesSecondDeserializerAndInterfaceTypes() {
        // TestPlatform already created the one instance in RetryExample.joinPlatform.
        assertThrows(DWSingletonAlreadyExistsException.class, DWHttpRetryBackoffDeserializer::new);
        assertThrows(IllegalArgumentException.class, () -> DWHttpRetryBackoffDeserializer.register("base", DWHttpRetryBackoff.class));
    }
}
