// Stand-in for the game's score server, which can't be had here. It keeps the submitted scores in
// memory. The emulator reaches it as its HTTP proxy (-Dhttp.proxyHost=localhost
// -Dhttp.proxyPort=PORT), so the game's URLs stay as they are. Run: java stubs/ScoreServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
	// Each entry is { score, name, country }, best first.
	static final List<String[]> scores = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", ScoreServer::handle);
		server.start();
	}

	static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}

		String answer;
		if (exchange.getRequestURI().getPath().endsWith("/submitscore1.asp")) {
			// The submit request answers the new score's rank.
			int score = Integer.parseInt(query.get("score"));
			int rank = 0;
			while (rank < scores.size() && Integer.parseInt(scores.get(rank)[0]) >= score) {
				rank++;
			}
			scores.add(rank, new String[] { "" + score, query.get("name"), query.get("country") });
			answer = "Your rank: " + (rank + 1);
		} else if (exchange.getRequestURI().getPath().endsWith("/globalhighscore1.asp")) {
			// The scorecard request answers ten rows, each ending in "~~", then "{10"; missing
			// scores are empty rows.
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < 10; i++) {
				if (i < scores.size()) {
					rows.append(i + 1).append(". ").append(scores.get(i)[1]).append(" ").append(scores.get(i)[0]);
				}
				rows.append("~~");
			}
			answer = rows.append("{10").toString();
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
