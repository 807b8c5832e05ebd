/*
 * A plain stand-in for the game's records server, which this project does not hold. Run it as
 * "java stubs/RecordsServer.java PORT FILE"; FILE holds lines name;playerId;score. On GET
 * /records?id=X it ranks every row by score, highest first, and answers the first five and, where
 * X's best row ranks below them, that row as well: a line "rank;name;playerId;score" a row.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RecordsServer {
    public static void main(String[] args) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) {
                rows.add(line.split(";"));
            }
        }
        rows.sort(Comparator.comparingLong((String[] row) -> Long.parseLong(row[2])).reversed());
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/records", exchange -> answer(exchange, rows));
        server.start();
    }

    static void answer(HttpExchange exchange, List<String[]> rows) throws java.io.IOException {
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        StringBuilder answer = new StringBuilder();
        boolean found = false;
        for (int i = 0; i < rows.size() && (i < 5 || !found); i++) {
            boolean own = rows.get(i)[1].equals(id);
            if (i < 5 || own) {
                answer.append(i + 1).append(';').append(String.join(";", rows.get(i))).append('\n');
            }
            found |= own;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
