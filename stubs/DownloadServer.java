// Stand-in for the download host that Starter reaches over HTTPS through the proxy settings
// (-Dhttps.proxyHost=localhost -Dhttps.proxyPort=PORT). Run: java stubs/DownloadServer.java PORT DIR KEYSTORE
// PORT answers each CONNECT and tunnels it to an HTTPS server on loopback, whose key and certificate
// come from the PKCS12 file KEYSTORE (password changeit). That server serves each file of DIR at
// /webstart/<name>, 404 for a name DIR lacks, and /webstart/md5.txt with one name=md5hex line per
// file of DIR, computed at the time of the request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer {

    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[2]), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/webstart/", exchange -> serve(exchange, dir));
        server.start();
        try (ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client, server.getAddress())).start();
            }
        }
    }

    /** Reads the CONNECT request up to its empty line, answers it, then passes bytes both ways. */
    private static void tunnel(Socket client, InetSocketAddress https) {
        try (client; Socket host = new Socket(https.getAddress(), https.getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int c = in.read();
                if (c < 0) return;
                last = last << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> {
                try {
                    host.getInputStream().transferTo(client.getOutputStream());
                    client.shutdownOutput();
                } catch (IOException e) {
                    // the other side has closed the tunnel
                }
            });
            back.start();
            in.transferTo(host.getOutputStream());
            host.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException e) {
            // the tunnel ends with either side
        }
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
