package com.drarenor.http.client;

import java.util.Collections;
import java.util.Map;

/**
 * Mapping service appid<-->host by configured data.
 */
public class DWHTTPHostAppIdMapMapper implements DWHTTPHostAppIdMapper {
	
	// appid <-> host mapping detail data.
	private Map<String, String> appIdHostMap;
	
	/**
	 * A null map becomes an empty map, so lookups return empty or null results and never throw. A
	 * non-null map is kept as given, not copied.
	 */
	public DWHTTPHostAppIdMapMapper(Map<String, String> appIdHostMap) {
		if (appIdHostMap == null) {
			this.appIdHostMap = Collections.emptyMap();
		} else {
			this.appIdHostMap = appIdHostMap;
		}
	}

	/**
	 * Host matching ignores case, and a null host matches only entries whose host is null. Several
	 * appids may share one host.
	 */
	@Override
	public String[] getAppIds(String host) {
		// mapping one by one to find the appids of the matching host.
		return this.appIdHostMap.entrySet().stream()
			.filter(item -> item.getValue() == null ? host == null : item.getValue().equalsIgnoreCase(host))
			.map(item -> item.getKey())
			.toArray(size -> new String[size]);
	}

	@Override
	public String getFirstAppId(String host) {
		// Which entry counts as "first" follows the iteration order of the given map.
		Map.Entry<String, String> mappingItem = this.appIdHostMap.entrySet().stream()
				.filter(item -> item.getValue() == null ? host == null : item.getValue().equalsIgnoreCase(host))
				.findFirst().orElse(null);
		return mappingItem == null ? null : mappingItem.getKey();
	}

	@Override
	public String getHost(String appid) {
		// Reverse lookup by exact appid key; returns null when the appid is not mapped.
		return this.appIdHostMap.get(appid);
	}

}
