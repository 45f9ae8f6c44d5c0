package com.drarenor.http.client.utils;

import org.springframework.util.AntPathMatcher;

public class DWPathPatternHelper {

    private static final AntPathMatcher matcher = new AntPathMatcher();

    /**
     * Returns the pattern when the ant-style pattern matches the path, else null.
     */
    public static String getMatchingPattern(String pattern, String path) {
        return matcher.match(pattern, path) ? pattern : null;
    }
}
