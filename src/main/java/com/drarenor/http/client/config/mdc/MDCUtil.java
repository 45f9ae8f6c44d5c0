/*
 * Static helpers that ask a metadata service over HTTP whether an API is idempotent, sharing one
 * pooled HTTP client with retries. setMDCUrl must be called first. getApiIdempotency builds a JSON
 * POST and sends it through executeHttp. It then parses the body, rejects replies carrying an
 * errorCode, and reads data.idempotency. executeHttp retries on some status codes and on
 * exceptions, with three attempts in total. The client is built lazily under a class lock by
 * createHttpClient, and reCreateHttpClient discards and rebuilds it.
 */
package com.drarenor.http.client.config.mdc;

import com.drarenor.http.client.exception.DWMDCResponseFailedException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class MDCUtil {
    private static Log log = LogFactory.getLog(MDCUtil.class);

    private static final String MDC_APIMETADATA_GET = "/restful/standard/mdc/ApiBaseInfo/Get";
    private static final String MDC_PARENTSERVICENAME_GET = "/restful/standard/mdc/ApiRelation/Get";
    /**
     * Base URL shared by all callers; while it is null or empty, getApiIdempotency makes no
     * request and returns false.
     */
    private static String mdcBaseUrl = null;

    /**
     * Single client reused by every request; built on first use and replaced only through
     * reCreateHttpClient.
     */
    private static CloseableHttpClient closeableHttpClient = null;

    public static void setMDCUrl(String mdcUrl) {
	 mdcBaseUrl = mdcUrl;
    }

    /**
     * Get api idempotency get from MDC.
     * <p>
     * Json Format Request Example：
     * {
     *   "api_name":"/iiot/zk/receive",
     *   "tenant_id": ""
     * }
     * <p>
     * The result is read from the "idempotency" field of the response's "data" object.
     *
     * @param apiName  request api_name.
     * @param tenantId request tenant_id.
     * @return Api idempotency boolean value.
     */
    public static boolean getApiIdempotency(String apiName, String tenantId) {

	 if (mdcBaseUrl != null && !mdcBaseUrl.isEmpty()) {
	  String tURL = mdcBaseUrl + MDC_APIMETADATA_GET;

	      HttpPost tHttpPost = new HttpPost(tURL);
	      JsonObject tJsonObject = new JsonObject();
	      tJsonObject.addProperty("api_name", apiName);
	      if (tenantId == null)
		tenantId = "";
	      tJsonObject.addProperty("tenant_id", tenantId);
	      StringEntity tStringEntity = new StringEntity(tJsonObject.toString(), ContentType.APPLICATION_JSON);
	      tHttpPost.setEntity(tStringEntity);

	      try {
		   HttpResponse tHttpResponse = executeHttp(tHttpPost);

		   JsonObject tReturnJsonObject = parseHttpResponseBody(tHttpResponse, tURL);

		   checkErrorCode(tReturnJsonObject);

		   // Reached only when no errorCode was present; a missing data object or idempotency
		   // member throws here and ends in the generic catch, giving false.
		   return tReturnJsonObject.getAsJsonObject("data").get("idempotency").getAsBoolean();
	      } catch (DWMDCResponseFailedException e){
		   log.error("[Thread.id " + Thread.currentThread().getId() + "]mdc get Api Idempotency fail;apiName:"+ apiName+", tenantId: "+ tenantId+ ", MDC RETURN error code:"+ e.getErrorCode()+", error message:"+ e.getMessage());
	      } catch (Exception e) {
		   log.error(
			     "[Thread.id " + Thread.currentThread().getId() + "]mdc get Api Idempotency fail;apiName:"+ apiName+", tenantId: "+ tenantId+", e:{}", e);
	      }
	 } else {
	      log.warn("DAP MDCUtil.mdcBaseUrl is null or empty! can't not get API idempotence!");
	 }

	 // False covers an unset URL, a service error code and any transport or parsing failure alike.
	 return false;
    }

    protected static void checkErrorCode(JsonObject returnObject) throws DWMDCResponseFailedException {
	 // The mere presence of errorCode marks failure, whatever its value; errorMessage must then
	 // also be present.
	 JsonPrimitive errorCodeNode = returnObject.getAsJsonPrimitive("errorCode");
	 if (null != errorCodeNode) {
	      String errorCode = errorCodeNode.getAsString();
	      String errorMessage = returnObject.getAsJsonPrimitive("errorMessage").getAsString();
	      throw new DWMDCResponseFailedException(errorCode, errorMessage);
	 }
    }
    public static HttpResponse executeHttp(HttpUriRequest httpRequest) throws Exception {
	 // Defaults to idempotent, so status-code retries apply.
	 return executeHttp(httpRequest,true);
    }
    public static HttpResponse executeHttp(HttpUriRequest httpRequest, boolean idempotency) throws Exception {
	 CloseableHttpClient tClient = createHttpClient();

	 HttpResponse tHttpResponse = null;

	 int tStatusCode;
	 // Shared by both retry paths and counts attempts left: with 404 three times it goes 3→2
	 // (retry), 2→1 (retry), 1→0 and the third 404 response is returned.
	 int retryCount = 3;

	 while (true) {
	      try {
		   tHttpResponse = tClient.execute(httpRequest);

		      tStatusCode = tHttpResponse.getStatusLine().getStatusCode();
		      if (tStatusCode == HttpStatus.SC_NOT_FOUND || tStatusCode == HttpStatus.SC_BAD_GATEWAY
		                  || tStatusCode == HttpStatus.SC_SERVICE_UNAVAILABLE) {
			       retryCount = retryCount - 1;
			       // For a non-idempotent request the first 404, 502 or 503 response is returned
			       // immediately, without retry.
			       if (retryCount > 0 && idempotency) {
				       // Draining the entity returns the pooled connection before the next
				       // attempt.
				       EntityUtils.consumeQuietly(tHttpResponse.getEntity());
				       log.warn("[Thread.id " + Thread.currentThread().getId() + "][url:" + httpRequest.getURI() + "]http status " + tStatusCode +", waiting for retry...");

				    try {
					    Thread.sleep(3000);
				    } catch (InterruptedException e) {
					    log.warn("[Thread.id " + Thread.currentThread().getId() + "]" + e);
					    // An interrupted wait stops retrying and returns the last error-status
					    // response.
					    break;
				    }

				    continue;
			       } else {
				       log.warn("[Thread.id " + Thread.currentThread().getId() + "][url:" + httpRequest.getURI() + "]http status " + tStatusCode + ", and retry limit has been exceeded.");
			       }
		       }

		   // Any other status, including other 4xx and 5xx codes, is returned for the caller to
		   // interpret.
		   break;
	      } catch (NoHttpResponseException e) {
		   log.warn("[Thread.id " + Thread.currentThread().getId() + "][url:" + httpRequest.getURI() + "]HTTP request NoHttpResponseException:{}", e);
		   // The fresh client is assigned to tClient so later attempts use it rather than the
		   // discarded one.
		   tClient = reCreateHttpClient();

		   // Either returns the reduced count after a 3 s wait or rethrows e, which leaves this
		   // method.
		   retryCount = retryExceptionCheck(retryCount, e);
	      } catch (Exception e) {
		      log.warn("[Thread.id " + Thread.currentThread().getId() + "][url:" + httpRequest.getURI() + "]HTTP request Exception:{}" + e);

		   retryCount = retryExceptionCheck(retryCount, e);
	      }
	 }
	 return tHttpResponse;
    }

    public static JsonObject parseHttpResponseBody(HttpResponse httpResponse, String url) throws Exception {

	 String tBody = null;
	 try {
	      JsonParser tJsonParser = new JsonParser();
	      tBody = EntityUtils.toString(httpResponse.getEntity());
	      // A body that is valid JSON but not an object, such as an array, fails this cast and is
	      // reported like a parse error.
	      return (JsonObject) tJsonParser.parse(tBody);
	 } catch (Exception e) {
	      // Rethrown with the URL and raw body for logging; the body stays null if reading it
	      // failed.
	      if (url != null)
		   throw new Exception(String.format("%s. URL:[%s], response message:[%s]", e.getMessage(), url, tBody));
	      else
		   throw new Exception(String.format("%s. message:[%s]", e.getMessage(), tBody));
	 }
    }

    public static CloseableHttpClient createHttpClient() {
	 // The class lock ensures concurrent first callers build only one client.
	 synchronized (MDCUtil.class) {
	      if (closeableHttpClient == null) {
		   PoolingHttpClientConnectionManager tConnectionManager;
		   try {
			// Uses the JVM's default trust material, enables only TLSv1.2 and keeps the default
			// hostname check.
			SSLContext sslContext = SSLContexts.custom().build();
			SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

			Registry<ConnectionSocketFactory> tSocketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", sslConnectionSocketFactory)
				.build();

			tConnectionManager = new PoolingHttpClientConnectionManager(tSocketFactoryRegistry);

		   } catch (Exception e) {
			// If the custom TLS setup fails, the pool falls back to its default socket factories.
			tConnectionManager = new PoolingHttpClientConnectionManager();
		   }

		   // Allows up to 200 open connections overall and 100 to any single host.
		   tConnectionManager.setMaxTotal(200);
		   tConnectionManager.setDefaultMaxPerRoute(100);

		   // Milliseconds: 12 s to read, 11 s to connect, 9 s to wait for a free pooled
		   // connection.
		   RequestConfig tRequestConfig = RequestConfig.custom().setSocketTimeout(12000)
			     .setConnectTimeout(11000).setConnectionRequestTimeout(9000).build();

		   closeableHttpClient = HttpClients.custom().setConnectionManager(tConnectionManager)
			     .setDefaultRequestConfig(tRequestConfig).build();
	      }

	      return closeableHttpClient;
	 }
    }

    public static CloseableHttpClient reCreateHttpClient() {
	 // Clearing the field forces createHttpClient to build a new client; the old one is not closed
	 // here.
	 closeableHttpClient = null;
	 return createHttpClient();
    }

    /**
     * retryTimes is attempts left: it is decremented, and if any remain the thread sleeps 3 s and
     * returns the new count; at zero, or when the sleep is interrupted, the original exception is
     * rethrown.
     */
    protected static int retryExceptionCheck(int retryTimes, Exception e) throws Exception {

	 log.info("[Thread.id " + Thread.currentThread().getId() + "]HTTP request retryExceptionCheck: retryTimes:" + retryTimes);

	 retryTimes = retryTimes - 1;
	 if (retryTimes > 0) {
	      try {
		   Thread.sleep(3000);
	      } catch (InterruptedException e1) {
		   log.warn("[Thread.id " + Thread.currentThread().getId() + "]" + e1);
		   throw e;
	      }
	 } else
	      throw e;

	 return retryTimes;
    }

}
