/*
 * Stand-in for the Cowry issuer API that Cowry.splitCowry pays through. Not the real service:
 * HTTP on a local port, POST {base}/login and POST {base}/transaction, with the accounts and wallets
 * that whoever starts it registers.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

public class IssuerApi implements Closeable {
    private final HttpServer server;
    /** username to password and API key */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, BigDecimal> balances = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** @param port 0 for any free port */
    public IssuerApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void registerAccount(String username, String password, String apiKey) {
        accounts.put(username, password + "\n" + apiKey);
    }

    public void registerWallet(String phone, String pin, BigDecimal balance) {
        pins.put(phone, pin);
        balances.put(phone, balance);
    }

    public BigDecimal balance(String phone) {
        return balances.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            JSONObject data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONObject("data");
            String path = exchange.getRequestURI().getPath();
            if (!exchange.getRequestMethod().equals("POST")) {
                reply = failure("method not allowed");
            } else if (path.endsWith("/login")) {
                reply = login(data);
            } else if (path.endsWith("/transaction")) {
                reply = pay(exchange.getRequestHeaders().getFirst("Authorization"), data);
            } else {
                reply = failure("no such service");
            }
        } catch (RuntimeException e) {
            reply = failure("bad request: " + e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject login(JSONObject data) {
        String username = data.getString("username");
        String secret = data.getString("password") + "\n" + data.getString("apiKey");
        if (!secret.equals(accounts.get(username))) {
            return failure("invalid username, password or API key");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return success().put("content", new JSONObject().put("token", token));
    }

    private synchronized JSONObject pay(String authorization, JSONObject data) {
        if (authorization == null || !tokens.containsKey(authorization.replaceFirst("^Bearer ", ""))) {
            return failure("not logged in");
        }
        JSONObject transaction = data.getJSONObject("transaction");
        String phone = transaction.getString("phone");
        BigDecimal amount = new BigDecimal(transaction.getString("amount"));
        if (!data.getString("pin").equals(pins.get(phone))) {
            return failure("wrong wallet or PIN");
        }
        if (balances.get(phone).compareTo(amount) < 0) {
            return failure("insufficient balance");
        }
        balances.put(phone, balances.get(phone).subtract(amount));
        return success().put("content", new JSONObject().put("transID", transaction.getString("transID"))
                .put("balance", balances.get(phone).toPlainString()));
    }

    private static JSONObject success() {
        return new JSONObject().put("error", new JSONObject().put("status", 0));
    }

    private static JSONObject failure(String message) {
        return new JSONObject().put("error", new JSONObject().put("status", 1).put("message", message));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
