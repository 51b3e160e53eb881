/*
 * Stand-in for the analytics server: a small receiver on localhost that takes the tracker's multipart
 * POSTs at the events endpoint, prints each event with its app code and user id, and answers 200 or
 * the status given, so that the tracker's other answers can be tried.
 *
 *   java stubs/AnalyticsReceiver.java [port (8765)] [status (200)]
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AnalyticsReceiver {

  private AnalyticsReceiver() {
  }

  /**
   * Starts the receiver.
   *
   * @param args the port and the status to answer, both optional.
   */
  public static void main(final String[] args) throws IOException {
    final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
    final int status = args.length > 1 ? Integer.parseInt(args[1]) : 200;
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/events", exchange -> {
      final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      final Map<String, String> parts = parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9));
      for (final String event : splitJsonArray(parts.get("events"))) {
        System.out.println("et=" + parts.get("et") + " user_id=" + parts.get("user_id") + " event=" + event);
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    System.out.println("receiving at http://localhost:" + port + "/api/events, answering " + status);
  }

  /**
   * @return each part's value by its form data name.
   */
  static Map<String, String> parseMultipart(final String body, final String boundary) {
    final Map<String, String> parts = new HashMap<>();
    for (final String part : body.split("--" + boundary)) {
      final int nameAt = part.indexOf("name=\"");
      final int valueAt = part.indexOf("\r\n\r\n");
      if (nameAt < 0 || valueAt < 0) {
        continue;
      }
      final String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
      // The value ends with the line separator that comes before the next boundary.
      parts.put(name, part.substring(valueAt + 4, part.length() - 2));
    }
    return parts;
  }

  /**
   * @return the elements of a JSON array, as their JSON texts.
   */
  static List<String> splitJsonArray(final String array) {
    final List<String> elements = new ArrayList<>();
    int depth = 0;
    int start = 1;
    boolean inString = false;
    for (int i = 0; i < array.length(); i++) {
      final char c = array.charAt(i);
      if (inString) {
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          inString = false;
        }
      } else if (c == '"') {
        inString = true;
      } else if (c == '[' || c == '{') {
        depth++;
      } else if (c == ']' || c == '}') {
        depth--;
      }
      if (!inString && depth <= 1 && (c == ',' || depth == 0) && i > start) {
        elements.add(array.substring(start, i).trim());
        start = i + 1;
      }
    }
    return elements;
  }
}
