package com.drarenor.http;

import com.drarenor.http.example.RetryExample;

import java.nio.file.Paths;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Joins the platform once for all tests, as the example does: the backoff deserializer is a
 * singleton and Apollo reads its system properties only once.
 */
public final class TestPlatform {

    public static final GenericApplicationContext CONTEXT = RetryExample.joinPlatform(Paths.get("src/test/resources"));
}
