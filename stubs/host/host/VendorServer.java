// Stand-in for the vendor's server (a server that can't be had here): a local HTTP server on the
// address that res/values/strings.xml names. It serves the files of a folder, honouring a single
// "Range: bytes=a-b" with 206 and the exact bytes, and answers the API: startup reports the server
// up, the key URL answers a public key it made with its key id, every entitlement or sign-in answer
// is a refusal ("N" and a reason line), and the one-device check answers "NO". Each request is
// served on its own thread, so requests side by side are answered as a real server does.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
    public static final int PORT = 18080;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final File folder;
    public final KeyPair keys;
    public final String keyId = "1";
    // Answers that a test serves itself, by the API's name, in place of the refusal.
    public final Map<String, String> ownAnswers = new ConcurrentHashMap<>();
    // Each request as "path?query body", in the order they came.
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public VendorServer(File folder) throws IOException, NoSuchAlgorithmException {
        this.folder = folder;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestURI() + " " + body);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (ownAnswers.containsKey(name)) {
            reply(exchange, 200, ownAnswers.get(name));
            return;
        }
        switch (name) {
            case "startup.php":
                reply(exchange, 200, "Connect server ok!");
                return;
            case "getkey.php":
                reply(exchange, 200, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + ";" + keyId);
                return;
            case "checkUSB.php": case "getListing.php": case "login.php": case "getInfo.php": case "tmp.php":
                reply(exchange, 200, "N\nThis content is not licensed here.");
                return;
            case "checkUUID.php": case "writeUUID.php": case "finishUUID.php":
                reply(exchange, 200, "NO");
                return;
            default:
                serveFile(exchange, new File(folder, path));
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            reply(exchange, 404, "Not found");
            return;
        }
        long length = file.length(), start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        boolean partial = m != null && m.matches();
        if (partial) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            long left = end - start + 1;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
