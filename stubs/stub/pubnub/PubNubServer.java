/*
 * Serves both calls from one handler: handle splits the raw path, decodes channel and message
 * segments with '+' kept literal, and passes them to publish or subscribe. Those two share the
 * message list and the last timetoken under this object's monitor. publish stamps each message
 * with a token above both the previous token and the clock times 10000, appends it and wakes any
 * waiting subscribers. Each wake-up makes subscribe rescan the whole list, and messages are never
 * dropped. Any parse or runtime failure gets a generic 400 JSON body.
 */
package stub.pubnub;

// Stand-in for the PubNub network: the two HTTP calls that the pubnub-gson 4.x client makes here,
// subscribe (a long poll, v2/subscribe/<sub-key>/<channels>/0?tt=<timetoken>) and publish
// (publish/<pub-key>/<sub-key>/0/<channel>/0/<message>, or its POST form). Messages are kept in
// memory per sub-key and channel; the app reaches it through PubNubUtil.origin = origin.

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

public class PubNubServer {
    final HttpServer server;
    /** host:port, the value for PubNubUtil.origin. */
    public final String origin;
    final List<JsonObject> messages = new ArrayList<>();
    long lastToken = System.currentTimeMillis() * 10000;

    public PubNubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        origin = "127.0.0.1:" + server.getAddress().getPort();
        System.out.println("[pubnub] listening on " + origin);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new PubNubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
    }

    static String decode(String segment) throws IOException {
        return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
    }

    void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getRawPath().substring(1).split("/");
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        String reply = null;
        try {
            if (p.length >= 4 && p[0].equals("v2") && p[1].equals("subscribe")) {
                reply = subscribe(p[2], Arrays.asList(decode(p[3]).split(",")), Long.parseLong(param(query, "tt", "0"))).toString();
            } else if (p.length >= 6 && p[0].equals("publish")) {
                String message = p.length > 6 ? decode(p[6]) : new String(body, StandardCharsets.UTF_8);
                long token = publish(p[2], decode(p[4]), JsonParser.parseString(message), decode(param(query, "uuid", "")));
                reply = "[1,\"Sent\",\"" + token + "\"]";
            }
        } catch (InterruptedException | RuntimeException e) {
            reply = null;
        }
        byte[] out = (reply == null ? "{\"status\":400,\"error\":true}" : reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(reply == null ? 400 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String param(String query, String name, String def) {
        for (String kv : query.split("&")) {
            if (kv.startsWith(name + "=")) {
                return kv.substring(name.length() + 1);
            }
        }
        return def;
    }

    synchronized long publish(String subKey, String channel, JsonElement payload, String publisher) {
        lastToken = Math.max(lastToken + 1, System.currentTimeMillis() * 10000);
        JsonObject m = new JsonObject();
        m.addProperty("a", "1");
        m.addProperty("f", 0);
        m.addProperty("i", publisher);
        m.add("p", token(lastToken));
        m.addProperty("k", subKey);
        m.addProperty("c", channel);
        m.add("d", payload);
        messages.add(m);
        System.out.println("[pubnub] " + channel + ": " + payload);
        notifyAll();
        return lastToken;
    }

    /** Answers at once for tt=0, else waits up to 30 s for messages newer than tt on the channels. */
    synchronized JsonObject subscribe(String subKey, List<String> channels, long tt) throws InterruptedException {
        JsonArray found = new JsonArray();
        long next = tt == 0 ? lastToken : tt, deadline = System.currentTimeMillis() + 30000;
        while (tt != 0 && found.size() == 0 && System.currentTimeMillis() < deadline) {
            for (JsonObject m : messages) {
                long token = m.getAsJsonObject("p").get("t").getAsLong();
                if (token > tt && channels.contains(m.get("c").getAsString()) && m.get("k").getAsString().equals(subKey)) {
                    found.add(m);
                    next = token;
                }
            }
            if (found.size() == 0) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        }
        JsonObject envelope = new JsonObject();
        envelope.add("t", token(next));
        envelope.add("m", found);
        return envelope;
    }

    static JsonObject token(long t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", String.valueOf(t));
        o.addProperty("r", 1);
        return o;
    }
}
