// Stand-in for the launcher control server: a small HTTP server on this machine that answers lease
// checks from a leases file of "<token> <nickname>" lines, read again on each request.
package launchercontrol;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ControlServer {
    private static final Pattern TOKEN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern NICKNAME = Pattern.compile("\"nickname\"\\s*:\\s*\"([^\"]*)\"");

    private ControlServer() {
    }

    /**
     * Answers 204 for a listed token issued to that nickname, 403 for any other and 400 for a body
     * without a token. A 204 carries X-SLP-Grace-Seconds and X-SLP-Fail-Closed when given.
     */
    public static HttpServer start(int port, Path leases, String graceSeconds, String failClosed)
            throws IOException {
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher token = TOKEN.matcher(body);
            Matcher nickname = NICKNAME.matcher(body);
            int status = 400;
            if (token.find()) {
                String lease = token.group(1) + " " + (nickname.find() ? nickname.group(1) : "");
                status = Files.readAllLines(leases).stream().map(String::trim).anyMatch(lease::equals)
                    ? 204 : 403;
            }
            if (status == 204 && graceSeconds != null) {
                exchange.getResponseHeaders().add("X-SLP-Grace-Seconds", graceSeconds);
            }
            if (status == 204 && failClosed != null) {
                exchange.getResponseHeaders().add("X-SLP-Fail-Closed", failClosed);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Arguments: port (0 for a free one), leases file, then optionally grace seconds and fail-closed. */
    public static void main(String[] args) throws IOException {
        var server = start(Integer.parseInt(args[0]), Path.of(args[1]),
            args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null);
        System.out.println("Control stand-in listening on http://127.0.0.1:"
            + server.getAddress().getPort() + "/");
    }
}
