// Replacement for the servers the app calls (update XML, APK download, feedback), which can't be
// had here. It serves the files of a folder by their path whatever the host name, and stores each
// feedback POST in that folder's feedback/ subfolder, answering 1 when datas.intro is not empty.
// Usage: java stubs/StubServer.java PORT FOLDER   (the app reaches it as its HTTP proxy)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern INTRO = Pattern.compile("\"intro\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    feedback(exchange, root);
                } else {
                    serve(exchange, root);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stub server on 127.0.0.1:" + args[0] + " serving " + root);
    }

    private static void serve(HttpExchange exchange, Path root) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void feedback(HttpExchange exchange, Path root) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Path dir = Files.createDirectories(root.resolve("feedback"));
        Files.write(dir.resolve(System.nanoTime() + ".json"), body);
        Matcher m = INTRO.matcher(new String(body, StandardCharsets.UTF_8));
        byte[] answer = (m.find() && !m.group(1).trim().isEmpty() ? "1" : "0").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
