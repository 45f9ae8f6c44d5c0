/*
 * Stand-in for the platform's MDC server: a JDK HttpServer on 127.0.0.1 that answers the API base
 * info query from a table of API names and their idempotency. It is not packaged in the jar.
 */
package com.obnenia.component.mdc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MDCStandInServer {

    private final Map<String, Boolean> idempotencyByApiName;
    private HttpServer server;

    public MDCStandInServer(Map<String, Boolean> idempotencyByApiName) {
        this.idempotencyByApiName = idempotencyByApiName;
    }

    /**
     * Starts on a free loopback port and returns the base URL to hand to the MDC client.
     */
    public String start() throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/restful/standard/mdc/ApiBaseInfo/Get", this::handleApiBaseInfo);
        this.server.start();
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    public void stop() {
        this.server.stop(0);
    }

    private void handleApiBaseInfo(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String apiName = request.get("api_name").getAsString();
        JsonObject answer = new JsonObject();
        Boolean idempotency = this.idempotencyByApiName.get(apiName);
        if (idempotency == null) {
            answer.addProperty("errorCode", "API_NOT_FOUND");
            answer.addProperty("errorMessage", "no api base info for " + apiName);
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("idempotency", idempotency);
            answer.add("data", data);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
