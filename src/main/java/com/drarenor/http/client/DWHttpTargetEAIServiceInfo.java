package com.drarenor.http.client;

/**
 * The EAI service a request targets: its service name and the tenant it runs for.
 */
public class DWHttpTargetEAIServiceInfo {

    private String serviceName;
    private String tenantId;

    public DWHttpTargetEAIServiceInfo(String serviceName, String tenantId) {
        this.serviceName = serviceName;
        this.tenantId = tenantId;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getTenantId() {
        return this.tenantId;
    }
}
