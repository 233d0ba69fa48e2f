// Stand-in for the REST hosts (AppDynamics controller, Dynatrace cluster, ServiceNow instance): GET of a path answers the JSON file <data>/<path>.json.
package com.vi.stubs.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: RestHostStandIn --port N --data DIR [--https] [--keystore FILE]
 *                        [--user U --password P | --token T]
 *
 * GET /a/b/c (query string ignored, trailing slash dropped) answers 200 with the file DIR/a/b/c.json,
 * 404 when there is none. With --user/--password the expected Authorization header is
 * "Basic base64(U:P)", with --token "Api-Token T"; a request whose
 * header differs gets 401. Without any of them every request is let in.
 * --https serves TLS with the key in FILE (default data/resthost.p12, PKCS12, password changeit),
 * made by keytool on first start for CN=localhost with SAN dns:localhost, ip:127.0.0.1. A client
 * trusts it with -Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=changeit.
 */
public class RestHostStandIn {
    private static final String STORE_PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int port = -1;
        String data = null;
        String keystore = "data/resthost.p12";
        String expectedAuth = null;
        String user = null;
        String password = null;
        boolean https = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("--https".equals(a)) {
                https = true;
                continue;
            }
            if (i + 1 >= args.length) {
                usage("missing value for " + a);
            }
            String v = args[++i];
            switch (a) {
                case "--port": port = Integer.parseInt(v); break;
                case "--data": data = v; break;
                case "--keystore": keystore = v; break;
                case "--token": expectedAuth = "Api-Token " + v; break;
                case "--user": user = v; break;
                case "--password": password = v; break;
                default: usage("unknown option " + a);
            }
        }
        if (port < 0 || data == null) {
            usage("--port and --data are required");
        }
        if (user != null) {
            String pair = user + ":" + (password == null ? "" : password);
            expectedAuth = "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        }
        Path root = Paths.get(data).toAbsolutePath().normalize();
        if (!Files.isDirectory(root)) {
            usage("data folder " + root + " does not exist");
        }

        HttpServer server;
        if (https) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext(Paths.get(keystore).toAbsolutePath())));
            server = s;
        } else {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        }
        final String auth = expectedAuth;
        // Every method and every path under / reach this one handler, so a POST, PUT or DELETE
        // gets the stored file just as a GET does, whereas the real REST hosts act on those
        // methods.
        server.createContext("/", exchange -> handle(exchange, root, auth));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("REST host stand-in serving " + root + " on " + (https ? "https" : "http") + "://localhost:" + port
                + (auth == null ? " (no authorization check)" : " (Authorization checked)"));
    }

    private static void handle(HttpExchange exchange, Path root, String expectedAuth) throws IOException {
        int status;
        byte[] body;
        // getPath drops the query string, so parameters the real hosts act on, such as
        // ServiceNow's sysparm_query filter or sysparm_limit paging, change nothing here: the
        // whole file comes back each time.
        String path = exchange.getRequestURI().getPath();
        try {
            if (expectedAuth != null && !expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                body = error("unauthorized");
                if (expectedAuth.startsWith("Basic ")) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
                }
            } else {
                Path file = fileFor(root, path);
                if (file != null && Files.isRegularFile(file)) {
                    status = 200;
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = error("no such resource");
                }
            }
        } catch (RuntimeException e) {
            status = 500;
            body = error(e.toString());
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** /a/b/c/ -> root/a/b/c.json; null for a path that leaves root or is only "/". */
    private static Path fileFor(Path root, String path) {
        String p = path.replaceAll("/+$", "").replaceAll("^/+", "");
        if (p.isEmpty()) {
            return null;
        }
        Path file = root.resolve(p + ".json").normalize();
        return file.startsWith(root) ? file : null;
    }

    private static byte[] error(String message) {
        return ("{\"error\":{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    public static SSLContext sslContext(Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            if (keystore.getParent() != null) {
                Files.createDirectories(keystore.getParent());
            }
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "resthost",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "3650",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
            if (p.waitFor() != 0 || !Files.exists(keystore)) {
                throw new IllegalStateException("keytool could not make " + keystore);
            }
            System.out.println("Made key store " + keystore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void usage(String problem) {
        System.err.println(problem);
        System.err.println("usage: RestHostStandIn --port N --data DIR [--https] [--keystore FILE]"
                + " [--user U --password P | --token T]");
        System.exit(2);
    }
}
