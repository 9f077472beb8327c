/*
 * Stand-in for the two servers the app calls, which can't be had here: the register server
 * (licence check) and the merchant's warehouse web service. One HTTPS server on this machine,
 * port 443, with the build's self-signed certificate (the keystore that
 * -Djavax.net.ssl.trustStore names). A licence server's stand-in always refuses: every device
 * gets a demo licence, 30 days from its first check, and a registration number of its own.
 */
package server;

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
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerStandIn {

    static final String DEMO_LICENCE = "DEMO";
    private static final int DEMO_DAYS = 30;

    private final HttpsServer server;
    private final String warehouseToken;
    private final Map<String, Integer> registrations = new HashMap<>();
    private final Map<String, Long> firstChecks = new HashMap<>();

    /** Starts serving; the warehouse accepts warehouseToken alone. */
    public ServerStandIn(String warehouseToken) throws Exception {
        this.warehouseToken = warehouseToken;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/portal/android_register/sumup_register.php", this::register);
        server.createContext("/sklad/webova_sluzba/sumup.php", this::warehouse);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void register(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String imei = query.get("imei");
        if (!"andro".equals(query.get("typ")) || !"licence".equals(query.get("akce")) || imei == null) {
            answer(exchange, 400, "");
            return;
        }
        registrations.putIfAbsent(imei, registrations.size() + 1);
        firstChecks.putIfAbsent(imei, System.currentTimeMillis());
        long daysUsed = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - firstChecks.get(imei));
        long daysLeft = Math.max(0, DEMO_DAYS - daysUsed);
        answer(exchange, 200, json("licence", DEMO_LICENCE, "stop", "A",
                "dny", "Zkušební verze, zbývá dní: " + daysLeft,
                "id_register", String.valueOf(registrations.get(imei))));
    }

    private void warehouse(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        if (!"andro".equals(query.get("typ")) || !"test".equals(query.get("akce"))) {
            answer(exchange, 400, "");
            return;
        }
        boolean known = warehouseToken.equals(query.get("token"));
        answer(exchange, 200, json("stav", known ? "Spojení se skladem je v pořádku" : "Neplatný token"));
    }

    private static String json(String... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return new JSONArray().put(object).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
