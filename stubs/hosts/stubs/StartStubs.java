/*
 * Starts every stand-in in stubs/ on local ports and runs until stopped: the card host (IsoHost
 * with a session key), the Habari/Hydrogen host (IsoHost without) and the Cowry issuer API
 * (IssuerApi), with the issuer accounts and wallets of the JSON file given as argument.
 */
package stubs;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import org.json.JSONArray;
import org.json.JSONObject;

public class StartStubs {
    public static final int CARD_HOST_PORT = Integer.parseInt(setting("CARD_HOST_PORT", "9101"));
    public static final int SWITCH_HOST_PORT = Integer.parseInt(setting("SWITCH_HOST_PORT", "9102"));
    public static final int ISSUER_PORT = Integer.parseInt(setting("ISSUER_PORT", "9103"));
    public static final String SESSION_KEY = setting("CARD_HOST_SESSION_KEY", "0123456789ABCDEFFEDCBA9876543210");
    /** In minor units: 1,000,000.00 */
    static final long HOST_BALANCE = 100000000;

    static String setting(String name, String otherwise) {
        return Optional.ofNullable(System.getenv(name)).orElse(otherwise);
    }

    public static void main(String[] args) throws Exception {
        IsoHost cardHost = new IsoHost(CARD_HOST_PORT, SESSION_KEY, HOST_BALANCE);
        IsoHost switchHost = new IsoHost(SWITCH_HOST_PORT, null, HOST_BALANCE);
        IssuerApi issuer = new IssuerApi(ISSUER_PORT);
        if (args.length > 0) {
            JSONObject data = new JSONObject(Files.readString(Path.of(args[0])));
            JSONArray accounts = data.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                issuer.registerAccount(a.getString("username"), a.getString("password"), a.getString("apiKey"));
            }
            JSONArray wallets = data.getJSONArray("wallets");
            for (int i = 0; i < wallets.length(); i++) {
                JSONObject w = wallets.getJSONObject(i);
                issuer.registerWallet(w.getString("phone"), w.getString("pin"), new BigDecimal(w.getString("balance")));
            }
        }
        System.out.println("card host on port " + cardHost.getPort() + ", Habari/Hydrogen host on port "
                + switchHost.getPort() + ", Cowry issuer API at http://localhost:" + issuer.getPort()
                + "/v1/agency; Ctrl-C stops them");
        Thread.currentThread().join();
    }
}
