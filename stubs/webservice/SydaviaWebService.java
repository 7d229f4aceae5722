/*
 * Stand-in for Sydavia's web service, which can't be had here: a small working server with the endpoints that
 * ASI Mobile calls. It serves the config, page script and site menu in data/ beside this file for the
 * application id that data/config.json names, compares the script version and config date that the app sends
 * with them, and records every call it gets (printed, and kept in `received`): push registrations, alert
 * settings and click-throughs among them.
 * Run it from the project's root: java stubs/webservice/SydaviaWebService.java [port]
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SydaviaWebService implements HttpHandler {
    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Path mData;

    public SydaviaWebService(Path data) {
        mData = data;
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new SydaviaWebService(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, Paths.get("stubs", "webservice", "data"));
        System.out.println("Sydavia web service stand-in on http://localhost:" + port + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = parse("POST".equals(exchange.getRequestMethod())
                ? read(exchange.getRequestBody()) : exchange.getRequestURI().getRawQuery());
        received.add(endpoint + " " + params);
        System.out.println(endpoint + " " + params);

        String body = answer(endpoint, params);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The body for a call, or null (404) for an unknown endpoint or application */
    private String answer(String endpoint, Map<String, String> params) throws IOException {
        String config = data("config.json");
        if (!endpoint.equals("LogOpenedGCM") && !field(config, "ApplicationId").equals(params.get("applicationId")))
            return null;

        switch (endpoint) {
            case "CheckScriptUpdate":
                return String.valueOf(!field(data("script.json"), "version").equals(params.get("version")));
            case "GetScript":
                return data("script.json");
            case "CheckForUpdate":
                return String.valueOf(!field(config, "ModifiedOn").equals(params.get("lastUpdated")));
            case "GetAppConfig":
                return config;
            case "GetMenu":
                return data("menu.json");
            case "LogOpenedGCM":
            case "RegisterDevice":
            case "UpdateAlertSettings":
                return "true";
            default:
                return null;
        }
    }

    private String data(String name) throws IOException {
        return new String(Files.readAllBytes(mData.resolve(name)), StandardCharsets.UTF_8);
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null);
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; )
            buffer.write(chunk, 0, n);
        return buffer.toString("UTF-8");
    }
}
