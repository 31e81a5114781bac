package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Stand-in for the licence and update server at api.updates.example: HTTPS on this machine's
 * port 443 (the app's URL names no port), with a certificate made by keytool at start. It checks
 * each licence request (fields and the device's signature) and refuses every licence; each reply
 * carries the update data: the support settings of stubs/settings.json and, when it serves an
 * update file, its version code, size, sha256 and path.
 */
public final class ApiServer {
    public static final String HOST = "api.updates.example";
    /**
     * The key's value is only checked for being non-empty and is never judged, so a well-formed,
     * correctly signed request gets a status that depends on the action alone: activate and renew
     * always give invalid_key, trial gives trial_ended and deactivate gives not_activated. No
     * reply from this server carries a signed licence, although the backend's ApiResponse names
     * license.Signed as one of the answers.
     */
    private static final Map<String, String> REFUSALS = Map.of(
            "activate", "invalid_key", "trial", "trial_ended", "renew", "invalid_key", "deactivate", "not_activated");

    private final HttpsServer server;
    private final JSONObject update;
    private final byte[] file;

    /**
     * Starts serving, with updateFile (or null) at versionCode, and makes this JVM's HTTPS
     * connections trust the server's certificate.
     */
    public ApiServer(File updateFile, int versionCode) throws Exception {
        update = new JSONObject().put("support", new JSONObject(Files.readString(Path.of("stubs/settings.json"))).get("support"));
        file = updateFile == null ? null : Files.readAllBytes(updateFile.toPath());
        if (file != null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) {
                hex.append(String.format("%02x", b));
            }
            String path = "/updates/app-" + versionCode + ".apk";
            update.put("versionCode", versionCode).put("size", file.length).put("sha256", hex)
                    .put("apkPath", path).put("url", "https://" + HOST + path);
        }
        char[] password = "changeit".toCharArray();
        Path keyStoreFile = Files.createTempDirectory("api-server").resolve("tls.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "api", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + HOST,
                "-ext", "SAN=dns:" + HOST, "-validity", "30", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.toString(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(Files.newInputStream(keyStoreFile), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/license/", exchange -> {
            try {
                license(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.createContext("/updates/", exchange -> {
            try {
                download(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.start();

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("api", keyStore.getCertificate("api"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
    }

    public void stop() {
        server.stop(0);
    }

    private void license(HttpExchange exchange) throws Exception {
        String action = exchange.getRequestURI().getPath().substring("/license/".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String refusal = REFUSALS.get(action);
        if (refusal == null || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, new JSONObject().put("status", "not_found"));
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (String field : new String[] {"key", "deviceId", "devicePublicKey", "model"}) {
                if (request.optString(field).isEmpty()) {
                    reply(exchange, 400, new JSONObject().put("status", "bad_request").put("field", field));
                    return;
                }
            }
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(request.getString("devicePublicKey")))));
            signature.update(body);
            String header = exchange.getRequestHeaders().getFirst("X-Signature");
            if (header == null || !signature.verify(Base64.getDecoder().decode(header))) {
                reply(exchange, 401, new JSONObject().put("status", "bad_signature"));
                return;
            }
        } catch (Exception e) {
            reply(exchange, 400, new JSONObject().put("status", "bad_request"));
            return;
        }
        reply(exchange, 200, new JSONObject().put("status", refusal).put("update", update));
    }

    private void download(HttpExchange exchange) throws Exception {
        if (file == null || !exchange.getRequestURI().getPath().equals(update.optString("apkPath"))) {
            reply(exchange, 404, new JSONObject().put("status", "not_found"));
            return;
        }
        exchange.sendResponseHeaders(200, file.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(file);
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
