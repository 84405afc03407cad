/*
 * Stand-in for the two outside servers the code names, which can't be reached here: the form
 * server that PostForm posts feedback to, and the chart server that draws the QR code TellAFriend
 * shows. One HTTPS server on 127.0.0.1:443; stubs/hosts and stubs/truststore.p12, given to the JVM
 * as jdk.net.hosts.file and javax.net.ssl.trustStore, point the code's URLs at it.
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private static HttpsServer server;

    /**
     * The entry fields of the last form posted, as printed.
     */
    public static volatile String lastForm;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub server on https://127.0.0.1:443, Ctrl-C stops it");
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/spreadsheet/formResponse", StubServer::form);
        server.createContext("/chart", StubServer::chart);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Takes a posted form: prints its entry.N.single fields and answers 200, or 400 when it has
     * none.
     */
    private static void form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = parse(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8));
        fields.keySet().removeIf(key -> !key.matches("entry\\.\\d+\\.single"));
        if (!"POST".equals(exchange.getRequestMethod()) || fields.isEmpty()) {
            answer(exchange, 400, "text/plain", "no entries".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The real form server stores every response. This stub keeps only the latest entries, in
        // lastForm, and prints them.
        lastForm = fields.toString();
        System.out.println("form " + exchange.getRequestURI().getRawQuery() + ": " + lastForm);
        answer(exchange, 200, "text/html", "<p>Your response has been recorded.</p>".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Draws the QR code of chl at the chs size (WxH), with the chld error correction level and
     * margin (L|0), as a PNG typed application/octet-stream.
     */
    private static void chart(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String[] size = query.getOrDefault("chs", "").split("x");
        if (!"qr".equals(query.get("cht")) || query.get("chl") == null || size.length != 2
                || !size[0].matches("\\d{1,4}") || !size[1].matches("\\d{1,4}")) {
            answer(exchange, 400, "text/plain", "cht=qr, chs=WxH and chl are needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        String[] chld = query.getOrDefault("chld", "L|4").split("\\|");
        hints.put(EncodeHintType.ERROR_CORRECTION, chld[0]);
        hints.put(EncodeHintType.MARGIN, chld.length > 1 ? chld[1] : "4");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(query.get("chl"), BarcodeFormat.QR_CODE,
                    Integer.parseInt(size[0]), Integer.parseInt(size[1]), hints);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); ++y) {
                for (int x = 0; x < matrix.getWidth(); ++x) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            answer(exchange, 200, "application/octet-stream", png.toByteArray());
        } catch (Exception e) {
            answer(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
