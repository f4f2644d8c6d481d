// Stand-in for the registry server that Application.verifyOnDB asks (the `endpoint` setting); the real
// server is the form owner's and can't be had here. JDK only:
//   java stubs/RegistryServer.java <port> <users file> <apiKey>
// Users file: one line a user, sn;nume;prenume;email;cnp (sn in lowercase hex).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class RegistryServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, args[1], args[2]));
        server.start();
        System.out.println("RegistryServer pe http://localhost:" + server.getAddress().getPort() + "/");
    }

    static void answer(HttpExchange exchange, String usersFile, String apiKey) throws java.io.IOException {
        StringBuilder errors = new StringBuilder(), warnings = new StringBuilder();
        int status = 200;
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }

        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apiKey"))) {
            status = 401;
            add(errors, 401, "Cheia de acces lipseste sau nu este valida");
        } else {
            String[] user = null;
            for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
                String[] cols = line.split(";", -1);
                if (cols.length == 5 && cols[0].trim().equalsIgnoreCase(query.getOrDefault("sn", "")))
                    user = cols;
            }
            if (user == null) {
                add(errors, 404, "Certificatul nu este inregistrat in sistem");
            } else {
                String[] names = {"nume", "prenume", "email", "cnp"};
                for (int i = 0; i < names.length; i++)
                    if (!user[i + 1].trim().equals(query.getOrDefault(names[i], "")))
                        add(warnings, 409, "Campul " + names[i] + " difera de datele din sistem");
            }
        }

        byte[] body = ("{\"validation_errors\":[" + errors + "],\"validation_warnings\":[" + warnings + "]}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    static void add(StringBuilder list, int code, String text) {
        list.append(list.length() > 0 ? "," : "").append("{\"code\":").append(code).append(",\"text\":\"").append(text).append("\"}");
    }
}
