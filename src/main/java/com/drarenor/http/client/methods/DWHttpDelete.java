/*
 * Wraps an Apache HttpClient DELETE request so it can also produce its app URI string through a
 * function of a DWAppIdProvider, using DWAppUriUtils.getUri unless a caller passes another
 * function.
 */
package com.drarenor.http.client.methods;

import com.drarenor.http.client.DWAppIdProvider;
import com.drarenor.http.client.DWAppUriProvider;
import com.drarenor.http.client.utils.DWAppUriUtils;

import java.net.URI;
import java.util.Objects;
import java.util.function.Function;

import org.apache.http.client.methods.HttpDelete;

public class DWHttpDelete extends HttpDelete implements DWAppUriProvider {

    /**
     * Each constructor sets this, so it is non-null after construction and getAppUriString never
     * sees it empty.
     */
    private Function<DWAppIdProvider, String> uriSupplier = null;

    /**
     * 当有自訂的 DWAppIdProvider 或透過 Supplier 產出的 AppID 如果要跟預設的邏輯不同，用這個方式取得 Uri
     */
    @Override
    public String getAppUriString(DWAppIdProvider appIdProvider) {
        return this.uriSupplier.apply(appIdProvider);
    }

    public DWHttpDelete(URI uri) {
        this(uri, DWAppUriUtils::getUri);
    }

    public DWHttpDelete(URI uri, Function<DWAppIdProvider, String> uriSupplier) {
        super(uri);
        // A null supplier throws NullPointerException here, after super(uri) has already run.
        Objects.requireNonNull(uriSupplier);

        this.uriSupplier = uriSupplier;
    }

}
