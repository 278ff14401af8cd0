/*
 * Stand-in for the monitoring server, which cannot be had here. It receives the app's status
 * report (POST /app/status: device_uuid, app_running_status), prints it and answers "OK", and
 * serves the files of a folder under /app/download/ (404 for a missing one): the paths of
 * kr.go.melvetra.wato_monitoring.util.Global.
 *
 * Start: java stubs/MonitoringServerStub.java [port, default 8089] [folder, default .]
 * The tests start it on port 0 and point Global at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MonitoringServerStub {

    public static final int DEFAULT_PORT = 8089;

    /** Each status report received, its form fields by name. */
    public final List<Map<String, String>> received = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public MonitoringServerStub(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/app/status", this::status);
        server.createContext("/app/download/", exchange -> download(exchange, folder));
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void status(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        received.add(form);
        System.out.println("[stub] " + exchange.getRequestMethod() + " /app/status device_uuid=" + form.get("device_uuid")
                + " app_running_status=" + form.get("app_running_status"));
        answer(exchange, 200, "OK".getBytes("UTF-8"));
    }

    private void download(HttpExchange exchange, File folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/app/download/".length());
        File file = new File(folder, name);
        boolean found = !name.isEmpty() && !name.contains("/") && !name.contains("..") && file.isFile();
        System.out.println("[stub] GET /app/download/" + name + (found ? " " + file.length() + " bytes" : " 404"));
        if (found) {
            answer(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            answer(exchange, 404, "not found".getBytes("UTF-8"));
        }
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = is.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File(args.length > 1 ? args[1] : ".");
        MonitoringServerStub stub = new MonitoringServerStub(port, folder);
        System.out.println("[stub] monitoring server on " + stub.baseUrl() + ", files from " + folder.getAbsolutePath());
    }
}
