/*
 * Stand-in for the ad network, which is an ad service and is not rebuilt here: a small HTTP server
 * on this machine. It answers a bid request with a bid computed from it (banner markup naming the
 * app's bundle for a banner aid, a VAST tag for a video aid), serves the image and media that its
 * bids name, and logs the tracker hits. Alone: java -cp <gson jar> stubs/AdServer.java [port]
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public final class AdServer {
    public final List<String> trackerHits = new CopyOnWriteArrayList<>();
    public volatile JsonObject lastBidRequest;
    private final HttpServer server;
    private final String base;

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://localhost:" + port;
        server.createContext("/bid", this::bid);
        server.createContext("/track", exchange -> {
            trackerHits.add(exchange.getRequestURI().toString());
            System.out.println("ad server: tracker hit " + exchange.getRequestURI());
            send(exchange, 200, "ok".getBytes());
        });
        server.createContext("/image.png", exchange -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB), "png", png);
            send(exchange, 200, png.toByteArray());
        });
        server.createContext("/media.mp4", exchange -> send(exchange, 200, new byte[0]));
        server.createContext("/click", exchange -> send(exchange, 200, ("Advertiser page for " + exchange.getRequestURI().getQuery()).getBytes()));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void bid(HttpExchange exchange) throws IOException {
        JsonObject request;
        JsonObject aid;
        try {
            request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes())).getAsJsonObject();
            aid = request.getAsJsonArray("aids").get(0).getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, 400, ("unreadable bid request: " + e).getBytes());
            return;
        }
        lastBidRequest = request;
        String id = request.get("id").getAsString();
        String query = exchange.getRequestURI().getQuery();
        String[] size = query.matches(".*size=\\d+x\\d+.*") ? query.replaceAll(".*size=(\\d+)x(\\d+).*", "$1 $2").split(" ") : new String[] {"1280", "720"};
        String track = base + "/track?id={{REQUEST_ID}}&amp;event=";
        JsonObject bid = new JsonObject();
        bid.addProperty("id", id);
        bid.addProperty("iurl", base + "/image.png");
        bid.addProperty("clickurl", base + "/click?id=" + id);
        if (aid.has("video")) {
            bid.addProperty("vast", "<VAST version=\"3.0\"><Ad id=\"" + id + "\"><InLine><Impression>" + track + "impression</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"start\">" + track + "start</Tracking>"
                + "<Tracking event=\"complete\">" + track + "complete</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"" + size[0] + "\" height=\"" + size[1] + "\">" + base + "/media.mp4</MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        } else {
            String bundle = request.getAsJsonObject("app").get("bundle").getAsString();
            bid.addProperty("adm", "<a href=\"" + base + "/click?id=" + id + "\">An ad for " + bundle + "</a>");
        }
        System.out.println("ad server: bid " + id + " for " + query);
        send(exchange, 200, bid.toString().getBytes());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        new AdServer(args.length > 0 ? Integer.parseInt(args[0]) : 18089);
    }
}
