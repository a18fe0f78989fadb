package com.lanlenor.app;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's servers, which cannot be had here: the packaging URL, the OSS lists, the lines and the
 * service URL, each on 127.0.0.1 at a free port (a line is one origin, so each line has a server of its own).
 * Everything it answers follows from how it was started: which lines are up, android_self, and the packaging and
 * OSS answers registered with {@link #packaging} and {@link #oss}, DES-encrypted with the app's own DES.
 */
public class Backend {
    /** the page under /m/ of a line that is up: its script hands the loading over to the app, as the site's pages do */
    static final String PAGE = "<html><body><script>JsBridge.NativeCloseLoading()</script></body></html>";

    /** how many times the OSS lists were fetched */
    public final AtomicInteger ossFetches = new AtomicInteger();
    /** while set, lines made answer a site configuration that is no JSON and an empty /m/default.gz */
    public boolean brokenFiles;
    private final boolean androidSelf;
    private final List<HttpServer> servers = new ArrayList<>();
    private final HttpServer main;

    public Backend(boolean androidSelf) throws IOException {
        this.androidSelf = androidSelf;
        main = server();
        main.createContext("/service", ex -> answer(ex, 200, "text/html", "service".getBytes()));
    }

    /** a line (an origin): its health answers {"data":"ok"} only while up; its version answers 200 only while up */
    public String line(boolean up) throws IOException {
        HttpServer line = server();
        String config = brokenFiles ? "<html>" : "[{\"ENGLISH_NAME\":\"pc_self\"}" + (androidSelf ? ",{\"ENGLISH_NAME\":\"android_self\"}]" : "]");
        byte[] gz = brokenFiles ? new byte[0] : deflate(PAGE);
        line.createContext("/api/api/health", ex -> answer(ex, 200, "application/json", (up ? "{\"data\":\"ok\"}" : "{\"data\":\"down\"}").getBytes()));
        line.createContext("/api/api/version", ex -> answer(ex, up ? 200 : 503, "application/json", "{\"data\":\"1.0\"}".getBytes()));
        line.createContext("/api/web/GetAllBasicWebsiteConfiguration", ex -> answer(ex, 200, "application/json", config.getBytes()));
        line.createContext("/m/default.gz", ex -> answer(ex, 200, "application/octet-stream", gz));
        line.createContext("/m/static/script/", ex -> answer(ex, 200, "application/javascript", "//".getBytes()));
        line.createContext("/m/", ex -> answer(ex, 200, "text/html", (up ? PAGE : "<html></html>").getBytes()));
        return url(line);
    }

    /** a packaging URL answering {"data": DES(line), "service": DES(service)} */
    public String packaging(String line, String service) {
        String body = "{\"data\":\"" + DES.encrypt(line) + "\",\"service\":\"" + DES.encrypt(service) + "\"}";
        String path = "/package/" + System.nanoTime();
        main.createContext(path, ex -> answer(ex, 200, "application/json", body.getBytes()));
        return url(main) + path;
    }

    /** an OSS URL answering a JSON array of DES(url), one for each URL given */
    public String oss(String... urls) {
        StringBuilder body = new StringBuilder("[");
        for (String url : urls) {
            body.append(body.length() > 1 ? "," : "").append('"').append(DES.encrypt(url)).append('"');
        }
        byte[] array = body.append(']').toString().getBytes();
        String path = "/oss/" + System.nanoTime();
        main.createContext(path, ex -> {
            ossFetches.incrementAndGet();
            answer(ex, 200, "application/json", array);
        });
        return url(main) + path;
    }

    /** the customer service page */
    public String service() {
        return url(main) + "/service";
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    private HttpServer server() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        servers.add(server);
        return server;
    }

    private static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(com.sun.net.httpserver.HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] deflate(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
