// Stand-in for the app's outside servers (server API, reserve URL, location API, analytics and
// feedback APIs, and the remote config source): one HTTPS server on 127.0.0.1 that computes each
// answer from the request and from the servers and settings it holds. README names it.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class LocalApiServer {
    private static final String KEYSTORE = "stubs/server/localhost.p12";
    private static final char[] PASSWORD = "localpass".toCharArray();

    /** Protocol number ("3", "5", ...) to the server entries it holds, each of seven fields. */
    public final Map<String, String> servers = new LinkedHashMap<>();
    /** Remote config values served at config. */
    public final Map<String, String> config = new LinkedHashMap<>();
    /** Analytics bodies (decoded) and feedback paths, in the order they came. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public String countryCode = "gl";
    public String url;
    private HttpsServer https;

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    public LocalApiServer start() throws Exception {
        SSLContext context = sslContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        });
        https.start();
        url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
        return this;
    }

    public void stop() {
        https.stop(0);
    }

    /** Entries of the asked protocol, or of the first one held when the server is to choose. */
    private String entriesFor(String proto) {
        if (servers.containsKey(proto)) return servers.get(proto);
        return servers.isEmpty() ? "" : servers.values().iterator().next();
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply = "";
        int status = 200;
        if (path.startsWith("/api/")) {
            // The fourth parameter is the request type: the protocol number asked for.
            String[] params = query == null ? new String[0] : query.split("&");
            String proto = params.length > 3 ? params[3].substring(params[3].indexOf('=') + 1) : "";
            String entries = entriesFor(proto);
            reply = entries.isEmpty() ? "" : Base64.getEncoder().encodeToString((entries + " END").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/reserve/")) {
            String proto = path.substring("/reserve/".length());
            if (!servers.containsKey(proto)) status = 404;
            reply = new JSONObject().put(config.getOrDefault("serverKey", "servers"),
                    entriesFor(proto).replaceAll("(\\S+(\\s+\\S+){6})\\s+", "$1,")).toString();
        } else if (path.startsWith("/location")) {
            reply = new JSONObject().put("countryCode", countryCode).put("city", "Loopback").put("isp", "Local")
                    .put("query", exchange.getRemoteAddress().getAddress().getHostAddress()).toString();
        } else if (path.startsWith("/analytics")) {
            received.add(new String(Base64.getDecoder().decode(URLDecoder.decode(body.substring(2), "UTF-8")), StandardCharsets.UTF_8));
            reply = "OK";
        } else if (path.startsWith("/feedback")) {
            received.add(path);
            reply = "OK";
        } else if (path.startsWith("/config")) {
            reply = new JSONObject(config).toString();
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
