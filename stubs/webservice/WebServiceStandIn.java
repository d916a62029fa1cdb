/*
 * Stand-in for the app's JSON web service, a server that can't be had here. It answers each
 * WS*.json file from the data files beside it and the request's parameters, serves the images in
 * data/images, and records (and prints) each audit, purchase error, bug report and push token it
 * receives. Start it with: java -cp target/classes:<jackson jars> webservice.WebServiceStandIn [port]
 */
package webservice;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class WebServiceStandIn {
    private final ObjectMapper mapper = new ObjectMapper();
    private final File dataDir;
    private final Map<String, String> subscriberIds = new ConcurrentHashMap<>();
    /** What was recorded: each entry holds its service file under "file" and the fields sent. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    public WebServiceStandIn(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new WebServiceStandIn(port, new File("stubs/webservice/data"));
        System.out.println("web service stand-in on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        int slash = path.lastIndexOf('/');
        String file = path.substring(slash + 1);
        String doc = slash > 0 ? path.substring(0, slash) : null;
        int status = 200;
        byte[] body;
        try {
            if ("images".equals(doc)) {
                body = Files.readAllBytes(new File(dataDir, "images/" + file).toPath());
            } else {
                Map<String, String> params = new HashMap<>();
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
                if ("POST".equals(exchange.getRequestMethod())) {
                    // the fields come as a JSON object under the request's name
                    JsonNode request = mapper.readTree(exchange.getRequestBody()).elements().next();
                    request.fields().forEachRemaining(field -> params.put(field.getKey(), field.getValue().asText(null)));
                }
                body = mapper.writeValueAsBytes(reply(file, doc, params));
            }
        } catch (IOException | RuntimeException e) {
            status = e instanceof IllegalArgumentException ? 400 : 404;
            body = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "images".equals(doc) ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonNode reply(String file, String doc, Map<String, String> params) throws IOException {
        ObjectNode reply = mapper.createObjectNode();
        switch (file) {
            case "WSCollection.json": {
                String phoneId = require(params, "phoneId");
                reply.put("subscriberId", subscriberIds.computeIfAbsent(phoneId, id -> "S" + (1001 + subscriberIds.size())));
                ArrayNode documents = reply.putArray("documents");
                data("documents.json").fields().forEachRemaining(document ->
                        documents.addObject().put("url", document.getKey()).set("title", document.getValue().get("title")));
                return reply;
            }
            case "WSFeed.json": {
                JsonNode feeds = data("feeds.json");
                int batchSize = params.containsKey("batchSize") ? Integer.parseInt(params.get("batchSize")) : feeds.size();
                ArrayNode list = reply.putArray("linked-list");
                for (int i = 0; i < Math.min(batchSize, feeds.size()); i++) {
                    list.add(feeds.get(i));
                }
                return reply;
            }
            case "WSDocument.json": {
                JsonNode document = document(doc);
                return reply.put("url", doc).put("title", document.get("title").asText())
                        .put("pageCount", document.get("pageCount").asInt());
            }
            case "WSArticle.json": {
                JsonNode articles = document(doc).get("articles");
                String articleId = params.get("articleId");
                if (articleId != null) {
                    reply.putNull("ArticleData");
                    for (JsonNode article : articles) {
                        if (articleId.equals(article.get("articleId").asText())) {
                            reply.set("ArticleData", article);
                        }
                    }
                    return reply;
                }
                ArrayNode list = reply.putArray("linked-list");
                for (JsonNode article : articles) {
                    ObjectNode entry = list.addObject().setAll((ObjectNode) article);
                    if ("false".equals(params.get("includeContents"))) {
                        entry.remove("articleBody");
                    }
                }
                return reply;
            }
            case "WSAdvertisement.json": {
                String type = "all".equals(params.get("returntype")) ? null : params.getOrDefault("type", "default");
                ArrayNode list = reply.putArray("advertisements");
                for (JsonNode ad : data("advertisements.json")) {
                    if (type == null || type.equals(ad.get("type").asText())) {
                        list.add(ad.get("image"));
                    }
                }
                return reply;
            }
            case "WSInAppProductList.json":
                require(params, "phoneId");
                return reply.set("products", data("products.json").get(require(params, "store")));
            case "WSInAppPurchaseError.json":
                require(params, "store");
                record(file, params);
                return reply.put("productId", params.get("productId")).put("purchased", false);
            case "WSAudit.json":
                document(doc);
                require(params, "accessedTime");
                require(params, "phoneId");
                params.put("docUrl", doc);
                record(file, params);
                return reply;
            case "WSBugReport.json":
                require(params, "bugReport");
                record(file, params);
                return reply;
            case "WSPushToken.json":
                if (!subscriberIds.containsValue(require(params, "subscriberId"))) {
                    throw new IllegalArgumentException("unknown subscriber");
                }
                require(params, "token");
                record(file, params);
                return reply;
            default:
                throw new IOException("no service " + file);
        }
    }

    private JsonNode data(String name) throws IOException {
        return mapper.readTree(new File(dataDir, name));
    }

    private JsonNode document(String doc) throws IOException {
        JsonNode document = doc == null ? null : data("documents.json").get(doc);
        if (document == null) {
            throw new IOException("no document " + doc);
        }
        return document;
    }

    private static String require(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    private void record(String file, Map<String, String> params) {
        params.put("file", file);
        received.add(params);
        System.out.println("stand-in received " + params);
    }
}
