// Stand-in for the download host that Starter reaches through the proxy settings
// (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT). Run: java stubs/DownloadServer.java PORT DIR
// Serves each file of DIR at /webstart/<name>, 404 for a name DIR lacks, and /webstart/md5.txt
// with one name=md5hex line per file of DIR, computed at the time of the request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadServer {

    public static void main(String[] args) throws IOException {
        File dir = new File(args[1]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/webstart/", exchange -> serve(exchange, dir));
        server.start();
    }

    private static void serve(HttpExchange exchange, File dir) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/webstart/".length());
        File file = new File(dir, name);
        byte[] body;
        if (name.equals("md5.txt")) {
            StringBuilder sb = new StringBuilder();
            for (File f : dir.listFiles()) {
                sb.append(f.getName()).append('=').append(md5(Files.readAllBytes(f.toPath()))).append('\n');
            }
            body = sb.toString().getBytes(StandardCharsets.UTF_8);
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
