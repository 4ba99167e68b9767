package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small working replacement, on this machine, for the app's category web API at api.example.
 * It decodes the form field "data" (Base64 of the request JSON) and answers method_name
 * newolatvcategory0326 with the categories of a data file: one line each, tab-separated
 * cid, category_name, category_type and, for type 2, the token that goes out as token1 (16
 * random characters before its Base64). With no categories it answers a status entry. Other
 * paths are files served from the www folder beside the data file (the banner image).
 * HTTPS on port 443, with the key in the store named by -Dapi.keystore (made by the build).
 */
public class CategoryApiServer {

    private static final String METHOD_CATEGORIES = "newolatvcategory0326";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static HttpsServer server;
    private static volatile Path dataFile;

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("Category API replacement on https://api.example/ with " + args[0]);
    }

    /** Starts the server once per JVM; later calls only change the data file. */
    public static synchronized void start(Path data) throws Exception {
        dataFile = data;
        if (server != null) return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("api.keystore"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", CategoryApiServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if ("POST".equals(exchange.getRequestMethod())) {
                try {
                    answerApi(exchange);
                } catch (IOException e) {
                    // A data file that cannot be read is the server's own error.
                    send(exchange, 500, new byte[0]);
                }
            } else {
                Path file = dataFile.resolveSibling("www").resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, Files.readAllBytes(file));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            }
        }
    }

    private static void answerApi(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String data = null;
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals("data")) {
                data = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        if (data == null) {
            send(exchange, 400, new byte[0]);
            return;
        }
        JsonObject request = JsonParser.parseString(
                new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!request.has("method_name") || !METHOD_CATEGORIES.equals(request.get("method_name").getAsString())) {
            send(exchange, 404, new byte[0]);
            return;
        }

        JsonArray categories = new JsonArray();
        List<String> lines = Files.readAllLines(dataFile, StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.isBlank()) continue;
            String[] fields = line.split("\t");
            JsonObject category = new JsonObject();
            category.addProperty("cid", fields[0]);
            category.addProperty("category_name", fields[1]);
            category.addProperty("category_type", fields[2]);
            if ("2".equals(fields[2])) {
                category.addProperty("token1", randomLetters(16)
                        + Base64.getEncoder().encodeToString(fields[3].getBytes(StandardCharsets.UTF_8)));
            }
            categories.add(category);
        }
        if (categories.isEmpty()) {
            JsonObject status = new JsonObject();
            status.addProperty("status", "No categories");
            categories.add(status);
        }
        JsonObject reply = new JsonObject();
        reply.add("LIVETV", categories);
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String randomLetters(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return builder.toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
