package dealsserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the deals server (https://api.example), which can't be had here. It serves the endpoints that
 * NetworkBroker and ServiceBroker call from the data in stubs/data, and filters and pages the deals by the
 * criteria that POST /v2/getads/ sends. Photos are all the same blank picture; the paths under /gone/ are missing.
 * Alone: DealsServer [port] (default 8080), then run the app with -Ddk.lorlelia.app.api=http://127.0.0.1:port
 */
public class DealsServer {
    private final HttpServer server;
    private final String address;
    private final int pageLimit;
    private final List<JsonObject> deals = new ArrayList<>();

    /**
     * @param pageLimit the most deals one POST /v2/getads/ answers with, whatever it asks to take
     */
    public DealsServer(int port, int pageLimit) throws IOException {
        this.pageLimit = pageLimit;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        for (JsonElement deal : JsonParser.parseString(new String(read("deals.json"), StandardCharsets.UTF_8)).getAsJsonArray()) {
            deals.add(deal.getAsJsonObject());
        }
        deals.sort((a, b) -> Long.compare(created(b), created(a)));
        serveFile("/v2/getcity/Live_IH_App/", "cities.json");
        serveFile("/v2/getimportantcities/Live_IH_App/", "important-cities.json");
        serveFile("/v3/getestatetypes/Live_IH_App/", "estate-types.json");
        server.createContext("/photos/", exchange -> send(exchange, 200, "image/png", read("photo.png")));
        server.createContext("/v2/getimageurls/Live_IH_App/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/v2/getimageurls/Live_IH_App/".length());
            for (JsonObject deal : deals) {
                if (deal.get("id").getAsString().equals(id)) {
                    JsonArray urls = new JsonArray();
                    for (JsonElement photo : deal.getAsJsonArray("photos")) {
                        urls.add(address + photo.getAsString());
                    }
                    sendJson(exchange, urls);
                    return;
                }
            }
            send(exchange, 404, "text/plain", new byte[0]);
        });
        server.createContext("/v2/getads/", exchange -> {
            JsonObject query = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            sendJson(exchange, findAds(query));
        });
        server.start();
    }

    public String getAddress() {
        return address;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The deals that meet the query's criteria and are created at or before its timestamp, newest first,
     * at most take of them.
     */
    private JsonArray findAds(JsonObject query) {
        long timestamp = query.get("timestamp").getAsLong();
        int take = Math.min(query.get("take").getAsInt(), pageLimit);
        Set<Integer> regions = ids(query, "region_ids");
        Set<Integer> estateTypes = ids(query, "estatetype_ids");
        JsonArray postcodes = query.getAsJsonArray("postcodes");
        JsonArray result = new JsonArray();
        for (JsonObject deal : deals) {
            int price = deal.get("price").getAsInt() > 0 ? deal.get("price").getAsInt()
                    : deal.has("price_seat") ? deal.get("price_seat").getAsInt() : 0;
            double size = deal.get("size").getAsDouble();
            if (result.size() >= take || created(deal) > timestamp
                    || price > query.get("max_price").getAsInt()
                    || size < query.get("min_size").getAsInt() || size > query.get("max_size").getAsInt()
                    || estateTypes != null && !estateTypes.contains(deal.get("estatetype_id").getAsInt())
                    || (regions != null || postcodes != null) && !inArea(deal, regions, postcodes)) {
                continue;
            }
            JsonObject ad = deal.deepCopy();
            ad.addProperty("primary_image_url", address + deal.getAsJsonArray("photos").get(0).getAsString());
            result.add(ad);
        }
        return result;
    }

    private static boolean inArea(JsonObject deal, Set<Integer> regions, JsonArray postcodes) {
        if (regions != null && regions.contains(deal.get("region_id").getAsInt())) {
            return true;
        }
        int postcode = deal.get("postcode").getAsInt();
        for (int i = 0; postcodes != null && i < postcodes.size(); i++) {
            JsonObject range = postcodes.get(i).getAsJsonObject();
            if (range.get("from").getAsInt() <= postcode && postcode <= range.get("to").getAsInt()) {
                return true;
            }
        }
        return false;
    }

    private static Set<Integer> ids(JsonObject query, String name) {
        if (!query.has(name)) {
            return null;
        }
        Set<Integer> ids = new HashSet<>();
        for (JsonElement id : query.getAsJsonArray(name)) {
            ids.add(id.getAsInt());
        }
        return ids;
    }

    private static long created(JsonObject deal) {
        return deal.get("timestamp_created").getAsLong();
    }

    private void serveFile(String path, String file) {
        server.createContext(path, exchange -> send(exchange, 200, "application/json; charset=utf-8", read(file)));
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(String file) {
        try (InputStream in = DealsServer.class.getResourceAsStream("/data/" + file)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        DealsServer server = new DealsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Integer.MAX_VALUE);
        System.out.println("Deals server stand-in at " + server.getAddress());
    }
}
