package stubs.devices;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for a data logger's admin web pages (tests only, loopback only): an HTTP server on
 * 127.0.0.1 port 80 with Basic authentication in the realm it is given. POST
 * /admincgi-bin/runWizard.cgi starts the logger's wizard and answers {"success": true} for its user
 * and password; GET /wizard/?lang=xx serves the wizard's first page in that language. Without the
 * right login both answer 401 with WWW-Authenticate naming the realm.
 */
public class LoggerAdminStandIn implements Closeable {

    public static final int PORT = 80;

    private final HttpServer server;
    private final String realm, username, password;
    private int wizardRuns;

    public LoggerAdminStandIn(String realm, String username, String password) throws IOException {
        this.realm = realm;
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.createContext("/admincgi-bin/runWizard.cgi", this::runWizard);
        server.createContext("/wizard/", this::wizardPage);
        server.start();
    }

    /** How often the wizard was started with the right login. */
    public synchronized int wizardRuns() {
        return wizardRuns;
    }

    private void runWizard(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", "{\"success\": false}");
        } else if (signedIn(exchange)) {
            synchronized (this) {
                wizardRuns++;
            }
            send(exchange, 200, "application/json", "{\"success\": true}");
        }
    }

    private void wizardPage(HttpExchange exchange) throws IOException {
        if (signedIn(exchange)) {
            String query = exchange.getRequestURI().getQuery();
            String lang = query != null && query.startsWith("lang=") ? query.substring(5) : "en";
            send(exchange, 200, "text/html", "<html lang=\"" + lang + "\"><body><h1>Wizard (" + lang
                    + ")</h1><p>Step 1: inverters</p><a href=\"/\">Finish</a></body></html>");
        }
    }

    /** Checks the Basic login; answers 401 with the realm when it is missing or wrong. */
    private boolean signedIn(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (auth != null && auth.equals("Basic " + expected)) {
            return true;
        }
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        send(exchange, 401, "application/json", "{\"success\": false}");
        return false;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
