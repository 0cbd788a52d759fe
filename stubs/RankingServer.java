// Stand-in for the game's ranking server, which is not part of this project: a small HTTP server
// on the loopback address that keeps the records it is sent, in memory, and answers the two
// requests the game makes. Run: java stubs/RankingServer.java PORT

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
    // hill -> holder -> best record, as the game sent it ("60" or "60.5")
    static final Map<String, Map<String, String>> records = new HashMap<>();

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String reply = answer(request);
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply.isEmpty() ? 400 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("ranking server on " + server.getAddress());
    }

    // PMAXX/R/<holder>/Skoki3D<hill>/<metres> -> INF/<hill>/<place>
    // GMRR/R/0/Skoki3D<hill>/<n>/0/R -> GMRR-OK=<count>=<name>=<metres>=...
    static synchronized String answer(String request) {
        String[] parts = request.split("/");
        if (parts.length == 5 && parts[0].equals("PMAXX") && parts[3].startsWith("Skoki3D")) {
            String hill = parts[3].substring(7);
            Map<String, String> hillRecords = records.computeIfAbsent(hill, h -> new LinkedHashMap<>());
            double metres = Double.parseDouble(parts[4]);
            String old = hillRecords.get(parts[2]);
            if (old == null || Double.parseDouble(old) < metres) {
                hillRecords.put(parts[2], parts[4]);
            }
            int place = 1;
            for (String other : hillRecords.values()) {
                if (Double.parseDouble(other) > metres) {
                    place++;
                }
            }
            return "INF/" + hill + "/" + place;
        }
        if (parts.length == 7 && parts[0].equals("GMRR") && parts[3].startsWith("Skoki3D")) {
            List<Map.Entry<String, String>> best = new ArrayList<>(records.getOrDefault(parts[3].substring(7), Map.of()).entrySet());
            best.sort((a, b) -> Double.compare(Double.parseDouble(b.getValue()), Double.parseDouble(a.getValue())));
            best = best.subList(0, Math.min(best.size(), Integer.parseInt(parts[4])));
            StringBuilder reply = new StringBuilder("GMRR-OK=" + best.size() + "=");
            for (Map.Entry<String, String> row : best) {
                reply.append(row.getKey()).append('=').append(row.getValue()).append('=');
            }
            return reply.toString();
        }
        return "";
    }
}
