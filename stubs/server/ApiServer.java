// Stand-in for the app's API server (only its submitActivity call), for runs and tests on this machine.
// Run: java stubs/server/ApiServer.java PORT DIR  (listens on 127.0.0.1)
// It refuses a request without a token (401), else stores the body under DIR/<userID>/<bookID>/<activityID>.db
// and answers with the byte count.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {

  public static void main(String[] args) throws IOException {
    Path dir = Path.of(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/submitActivity", exchange -> submit(exchange, dir));
    server.start();
    System.out.println("ApiServer on 127.0.0.1:" + args[0] + ", storing under " + dir);
  }

  private static void submit(HttpExchange exchange, Path dir) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
    }
    String token = exchange.getRequestHeaders().getFirst("Authorization");
    int code = 401;
    String answer = "token required";
    if (token != null && !token.isBlank()) {
      Path file = dir.resolve(query.get("userID")).resolve(query.get("bookID"))
        .resolve(query.get("activityID") + ".db");
      Files.createDirectories(file.getParent());
      try (InputStream body = exchange.getRequestBody()) {
        answer = String.valueOf(Files.copy(body, file, StandardCopyOption.REPLACE_EXISTING));
      }
      code = 200;
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(code, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
