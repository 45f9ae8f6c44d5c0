/*
 * Loads a list of per-app retry settings from a JSON classpath resource once, when the object is
 * built, and then serves it from memory. The constructor hands the Gson instance to loadConfig,
 * which first checks that the resource exists and then parses it. Whether the file is missing,
 * fails to parse or parses to null, the result is replaced by an empty list. Callers therefore get
 * a non-null list. getConfig searches that list for an app id.
 */
package com.drarenor.http.client.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DWJsonHttpRetryConfigProvider implements DWHttpRetryConfigProvider {
     private static Log log = LogFactory.getLog(DWJsonHttpRetryConfigProvider.class);
     private static String RETRY_CONFIG_FILE_NAME = "service-retry-config.json";
     private List<DWAppServiceRetryConfig> configs;

     public DWJsonHttpRetryConfigProvider(Gson gson) {
	  loadConfig(gson);
     }

     private void loadConfig(Gson gson) {
	  List<DWAppServiceRetryConfig> retryConfigs = null;
	  if (DWJsonHttpRetryConfigProvider.class.getClassLoader().getResource(RETRY_CONFIG_FILE_NAME) == null) {
	       log.info(String.format("DWJsonHttpRetryConfigProvider resource=%s is not exist.", RETRY_CONFIG_FILE_NAME));
	  } else {
	       log.info(String.format("DWJsonHttpRetryConfigProvider ready to load resource=%s...", RETRY_CONFIG_FILE_NAME));
	       try (
		            InputStream is = DWJsonHttpRetryConfigProvider.class.getClassLoader()
			            .getResourceAsStream(RETRY_CONFIG_FILE_NAME);
		            InputStreamReader isReader = new InputStreamReader(is);
		   ) {
		    // The element type must be given explicitly because List's generic type is erased;
		    // without it Gson would fill the list with generic maps instead of
		    // DWAppServiceRetryConfig objects.
		    Type configsType = TypeToken.getParameterized(List.class, DWAppServiceRetryConfig.class).getType();
		    retryConfigs = gson.fromJson(isReader, configsType);
	       } catch (Exception e) {
		    log.error(String.format("DWJsonHttpRetryConfigProvider load resource=%s failed!", RETRY_CONFIG_FILE_NAME), e);
	       }
	  }
	  // Reached with null when the resource is missing, when parsing threw, or when Gson returns
	  // null for an empty document.
	  if (retryConfigs == null) {
	       retryConfigs = new ArrayList<>();
	  }
	  this.configs = retryConfigs;
     }

     @Override
     public List<DWAppServiceRetryConfig> getConfigs() {
	  return this.configs;
     }

     public DWAppServiceRetryConfig getConfig(String appId) {
	  // Linear scan where the first match wins if app ids repeat; Objects.equals lets a null appId
	  // match an entry whose id is null, and null is returned when nothing matches.
	  return this.configs.stream().filter(config -> Objects.equals(config.getAppId(), appId)).findFirst().orElse(null);
     }
}
