/*
 * Tests how retry conditions are read through the shared Gson, where
 * DWHttpRetryConditionDeserializer chooses the class from the type field, and how
 * StatusRetryCondition matches responses and I/O errors.
 */
package com.drarenor.http;

import static org.junit.jupiter.api.Assertions.*;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.drarenor.http.example.StatusRetryCondition;
import com.drarenor.http.serializer.DWHttpRetryConditionDeserializer;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RetryConditionTest {

    @BeforeAll
    static void joinPlatform() {
        assertNotNull(TestPlatform.CONTEXT);
    }

    private static DWHttpRetryCondition read(String json) {
        return DWGsonProvider.getGson().fromJson(json, DWHttpRetryCondition.class);
    }

    @Test
    void readsConditionByFullOrSimpleClassName() {
        // The class is found by its full name, which getAlias gives, and by its simple name with a
        // lower-case first letter; RetryExample.joinPlatform registered it.
        assertEquals(StatusRetryCondition.class, read("{\"type\":\"com.drarenor.http.example.StatusRetryCondition\"}").getClass());
        assertEquals(StatusRetryCondition.class, read("{\"type\":\"statusRetryCondition\"}").getClass());
    }

    @Test
    void refusesUnknownOrMissingTypeAndInterfaces() {
        assertThrows(IllegalArgumentException.class, () -> read("{\"type\":\"NoSuchCondition\"}"));
        // JSON without a type field is also refused, rather than given a default class.
        assertThrows(IllegalArgumentException.class, () -> read("{\"statuses\":[503]}"));
        assertThrows(IllegalArgumentException.class, () -> DWHttpRetryConditionDeserializer.register(DWHttpRetryCondition.class));
    }

    @Test
    void matchesResponseStatusFirstAndIOErrors() throws IOException {
        // statuses [503] fills the condition's list, so any other status misses.
        DWHttpRetryCondition condition = read("{\"type\":\"StatusRetryCondition\",\"statuses\":[503]}");

        assertNotNull(condition.match(new BasicHttpResponse(HttpVersion.HTTP_1_1, 503, "Service Unavailable")));
        assertNull(condition.match(new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK")));
        // Any IOException matches, because matchCore for exceptions always returns a result.
        assertNotNull(condition.match(new IOException("reset")));
        // Null input gives null, so it never asks for a retry.
        assertNull(condition.match((HttpResponse) null));
        assertNull(condition.match((IOException) null));
    }
}
