/*
 * Decides whether a request may be treated as idempotent and caches the answer in the HttpContext.
 * EAI calls are resolved by service name and tenant through MDCUtil, whose endpoint the
 * constructor sets. Other calls look up the request path in an Apollo namespace named after the
 * owning appId, or the host. For /restful/service/ and /restful/standard/ paths, the lookup falls
 * back to a namespace named after the component segment. A found value may limit idempotence to
 * listed HTTP methods.
 */
package com.drarenor.http.client.config.apollo;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigService;
import com.drarenor.http.client.DWHttpTargetEAIServiceInfo;
import com.drarenor.http.client.config.DWHttpAPIInfoProvider;
import com.drarenor.http.client.config.mdc.MDCUtil;
import com.drarenor.http.client.utils.DWPathPatternHelper;
import com.drarenor.http.context.DWHttpContextUtils;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * The DWApolloHttpAPIInfoProvider is provide API info related with service, for instance, report
 * whether one API is idempotent or not.
 */
public class DWApolloHttpAPIInfoProvider implements DWHttpAPIInfoProvider {
    private static Log log = LogFactory.getLog(DWApolloHttpAPIInfoProvider.class);

    private static final String NAMESPACE_FORMAT_APP_EAI_API_IDEMPOTENCE = "%s_ei";
    private static final String NAMESPACE_FORMAT_APP_GENERAL_API_IDEMPOTENCE = "%s_ai";
    private static final String NAMESPACE_FORMAT_GLOBAL_EAI_API_IDEMPOTENCE = "global_ei_%s";

    // using MDC API to access API idempotency definition.
    public DWApolloHttpAPIInfoProvider(String mdcUrl) {
        // Sets the MDC endpoint through a static call on MDCUtil, not on this instance.
        MDCUtil.setMDCUrl(mdcUrl);
    }
    
    /* 
     * 1. EAI: retrieved via MDC API
     * 2. General API: appId_ai namespace
     */
    @Override
    public boolean handleAsIdempotent(HttpContext httpContext) {
        
        // check and retrieve result from HttpContext first
        Boolean isIdempotence = DWHttpContextUtils.isIdempotence(httpContext);
        // A Boolean stored by an earlier call skips the lookup; null means this context has no
        // decision yet.
        if (isIdempotence == null) {
            // calculate API idempotence status.
            log.debug("DWApolloHttpAPIInfoProvider.handleAsIdempotent, ready to retrieve API idempotence...");
            
            Boolean isEAIService = DWHttpContextUtils.isEAIService(httpContext);
            if (Boolean.TRUE.equals(isEAIService)) {
            	DWHttpTargetEAIServiceInfo targetEAIServiceInfo = DWHttpContextUtils.getEAIServiceInfo(httpContext);
                if (targetEAIServiceInfo == null) {
                    log.warn("DWApolloHttpAPIInfoProvider.handleAsIdempotent, can not get eai service info!");
                    // Missing EAI service info returns false without storing it, so the next call
                    // repeats the check.
                    return false;
                }
                
                isIdempotence = this.isEAIAPIIdempotent(httpContext, targetEAIServiceInfo);
            } else {
            	// General API
                HttpRequest httpRequest = DWHttpContextUtils.getRequest(httpContext);
                String appId = DWHttpContextUtils.getAppId(httpContext);
                // Without an appId, the host is used as the namespace owner.
                if (appId == null) {
                    appId = DWHttpContextUtils.getHost(httpContext);
                }
                String servicePath = DWHttpContextUtils.getServicePath(httpContext);
                isIdempotence = this.isGeneralAPIIdempotent(httpContext, httpRequest, appId, servicePath);
            }
            
            // save to context for next time used.
            DWHttpContextUtils.setIdempotence(httpContext, isIdempotence);
        }
        
        return isIdempotence;
    }

	protected boolean isEAIAPIIdempotent(HttpContext httpContext,
			DWHttpTargetEAIServiceInfo targetEAIServiceInfo) {
		String serviceName = targetEAIServiceInfo.getServiceName();
		if (serviceName == null) {
		    log.warn("DWApolloHttpAPIInfoProvider.handleAsIdempotent eai service name is null!");
		    return false;
		}
		
		// query by service name and tenantId
		log.debug("DWApolloHttpAPIInfoProvider.isEAIAPIIdempotent ready to invoke MDC API to retrieve API idempotence.");
		// Needs a non-null service name; the tenant id is passed on as is.
		return MDCUtil.getApiIdempotency(serviceName, targetEAIServiceInfo.getTenantId());
	}    
	
	protected boolean isGeneralAPIIdempotent(HttpContext httpContext,
			HttpRequest request, String ownerAppId, String serviceUrl) {
		// No owner means no namespace to read, so the API is treated as not idempotent.
		if (ownerAppId == null) {
			return false;
		}

		// from appId_ai namespace get value
		String apiIdempotenceNamespace = String.format(NAMESPACE_FORMAT_APP_GENERAL_API_IDEMPOTENCE, ownerAppId);
		Config config = ConfigService.getConfig(apiIdempotenceNamespace);
		log.debug(
				String.format("DWApolloHttpAPIInfoProvider.isGeneralAPIIdempotent get Apollo config(namespace=%s) size=%s",
						apiIdempotenceNamespace, config.getPropertyNames().size()));

		String value = this.searchMappingValue(config, serviceUrl);
		log.debug(String.format("DWApolloHttpAPIInfoProvider.isGeneralAPIIdempotent API idempotence info(path=%s) value=%s",
				serviceUrl, value));
		
		if (value == null) {
			// Not found in the owner's namespace: for /restful/service/ and /restful/standard/ paths,
			// fall back to the namespace of the component named in the uri.
			String lowerCaseServiceUrl = serviceUrl.toLowerCase();
			if(lowerCaseServiceUrl.startsWith("/restful/service/")
			|| lowerCaseServiceUrl.startsWith("/restful/standard/")){
				// extract uri, like /restful/service/componentName/uri.
				String[] uriParts = serviceUrl.split("/");
				// Splitting /restful/service/orders/list on / gives an empty first part, then
				// restful, service and orders, so index 3 is the component name; the length check
				// ensures that index exists.
				if (uriParts.length > 3) {
					String componentName = uriParts[3];
					// from componentName_ai namespace get value;
					String sameDomainApiIdempotenceNamespace = String.format(NAMESPACE_FORMAT_APP_GENERAL_API_IDEMPOTENCE, componentName);
					config = ConfigService.getConfig(sameDomainApiIdempotenceNamespace);
					log.debug(
							String.format("DWApolloHttpAPIInfoProvider.isGeneralAPIIdempotent get same domain rule - Apollo config(namespace=%s) size=%s",
									sameDomainApiIdempotenceNamespace, config.getPropertyNames().size()));
					
					value = this.searchMappingValue(config, serviceUrl);
					log.debug(String.format("DWApolloHttpAPIInfoProvider.isGeneralAPIIdempotent API idempotence info(path=%s) value=%s",
							serviceUrl, value));
				}
			}
		}

		// No entry in either namespace means not idempotent, while an entry with an empty value
		// counts as idempotent for every method.
		if (value == null) {
			return false;
		}

		if (value.isEmpty()) {
			return true;
		}

		// The value is lowercased and split on |, and the first part starting with method= lists
		// the allowed methods, so x|method=get,put allows GET and PUT.
		String[] detailInfoParts = value.toLowerCase().split("\\|");
		String methodInfo = null;
		// find method definition.
		for (String part : detailInfoParts) {
			if (part.trim().startsWith("method=")) {
				methodInfo = part.trim();
				break;
			}
		}

		// A non-empty value without a method= part makes every method idempotent.
		if (methodInfo == null) {
			return true;
		}

		// Compared case-insensitively against each listed name after trimming.
		String currentMethod = request.getRequestLine().getMethod();
		String[] supportMethods = methodInfo.substring("method=".length()).split(",");
		for (String supportMethod : supportMethods) {
			if (currentMethod.equalsIgnoreCase(supportMethod.trim())) {
				return true;
			}
		}

		return false;
	}

	private String searchAntMappingValue(Config config, String serviceUrl) {
		Set<String> propertyNames = config.getPropertyNames();
		// An @contextPath property, given a leading / when it lacks one, is stripped
		// case-insensitively from the front of the path, so /app/orders with context path app
		// becomes /orders.
		String contextPath = config.getProperty("@contextPath", "");
		if (!contextPath.isEmpty()) {
			if (!contextPath.startsWith("/")) {
				contextPath = "/" + contextPath;
			}
			
			String lowerServiceUrl = serviceUrl.toLowerCase();
			String lowerContextPath = contextPath.toLowerCase();
			if (lowerServiceUrl.startsWith(lowerContextPath)) {
				serviceUrl = serviceUrl.substring(contextPath.length());
			}
		}

		// Keys are tried in the config's iteration order. The first key for which
		// DWPathPatternHelper returns non-null wins, and that result is used as the property name,
		// with the stripped path as the default.
		for (String antKey : propertyNames) {
			String matchedResult = DWPathPatternHelper.getMatchingPattern(antKey, serviceUrl);
			if (matchedResult != null) {
				return config.getProperty(matchedResult, serviceUrl);
			}
		}

		return null;
	}    
    
    /**
     * Searches the config by ant-style path patterns.
     */
	private String searchMappingValue(Config config, String serviceUrl) {
		return this.searchAntMappingValue(config, serviceUrl);
	}
}
