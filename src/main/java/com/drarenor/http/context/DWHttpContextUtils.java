package com.drarenor.http.context;

import com.drarenor.http.client.DWHttpTargetEAIServiceInfo;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * Reads what HttpClient keeps in an HttpContext, and reads and writes the retry attributes of its
 * own. A caller sets the app id, the EAI flag and the EAI service info under the names below.
 */
public class DWHttpContextUtils {

    public static final String ATTR_APP_ID = "dw.http.appId";
    public static final String ATTR_IS_EAI_SERVICE = "dw.http.isEAIService";
    public static final String ATTR_EAI_SERVICE_INFO = "dw.http.eaiServiceInfo";
    public static final String ATTR_IS_IDEMPOTENCE = "dw.http.isIdempotence";

    public static HttpRequest getRequest(HttpContext httpContext) {
        return HttpClientContext.adapt(httpContext).getRequest();
    }

    public static String getHost(HttpContext httpContext) {
        HttpHost targetHost = HttpClientContext.adapt(httpContext).getTargetHost();
        return targetHost == null ? null : targetHost.getHostName();
    }

    /**
     * The path of the request's URI, whether the request line holds an absolute or a relative URI.
     */
    public static String getServicePath(HttpContext httpContext) {
        return URI.create(getRequest(httpContext).getRequestLine().getUri()).getPath();
    }

    public static String getAppId(HttpContext httpContext) {
        return (String) httpContext.getAttribute(ATTR_APP_ID);
    }

    public static Boolean isEAIService(HttpContext httpContext) {
        return (Boolean) httpContext.getAttribute(ATTR_IS_EAI_SERVICE);
    }

    public static DWHttpTargetEAIServiceInfo getEAIServiceInfo(HttpContext httpContext) {
        return (DWHttpTargetEAIServiceInfo) httpContext.getAttribute(ATTR_EAI_SERVICE_INFO);
    }

    /**
     * Null until setIdempotence stores a result.
     */
    public static Boolean isIdempotence(HttpContext httpContext) {
        return (Boolean) httpContext.getAttribute(ATTR_IS_IDEMPOTENCE);
    }

    public static void setIdempotence(HttpContext httpContext, Boolean isIdempotence) {
        httpContext.setAttribute(ATTR_IS_IDEMPOTENCE, isIdempotence);
    }
}
