// Stand-in for the insights server that Insights.send posts usage batches to (it can't be had
// here). It listens on a loopback port, keeps each event it accepts (one with an id and a kind) in
// memory and as a line of a JSON-lines file, and answers {"accepted":[ids]}; an unreadable body
// gets 400. Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.InsightsServer
//                  -Dexec.args="PORT FILE"; then run the app with
//                  -Dcn.rentalio.brain.insights=http://127.0.0.1:PORT/api/insights

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InsightsServer {
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public InsightsServer(int port, String file) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/insights", exchange -> {
            int code = 400;
            byte[] answer = new byte[0];
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new IOException();
                JSONArray batch = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONArray("events");
                JSONArray accepted = new JSONArray();
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject event = batch.optJSONObject(i);
                    if (event == null || event.optString("id").isEmpty()
                        || event.optString("kind").isEmpty()) continue;
                    events.add(event);
                    accepted.put(event.getString("id"));
                    if (file != null) {
                        try (Writer out = new FileWriter(file, StandardCharsets.UTF_8, true)) {
                            out.write(event + "\n");
                        }
                    }
                }
                answer = new JSONObject().put("accepted", accepted).toString()
                    .getBytes(StandardCharsets.UTF_8);
                code = 200;
            } catch (Exception unreadable) {
                // The answer stays 400 with no body.
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/insights";
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        InsightsServer server = new InsightsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
            args.length > 1 ? args[1] : "insights-events.jsonl");
        System.out.println("Insights stub at " + server.url());
    }
}
