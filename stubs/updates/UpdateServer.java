/*
 * Stand-in for the game's update server (not reachable here): serves a folder over HTTP on this
 * machine. GET /app/manifest answers <folder>/app/manifest, with its X-Manifest-Sig header taken
 * from <folder>/app/manifest.sig when there is one; GET /play/<path> answers <folder>/play/<path>;
 * anything else is 404.
 */
package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class UpdateServer {

    private UpdateServer() {}

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            File f = new File(folder, path);
            boolean served = "GET".equals(x.getRequestMethod()) && !path.contains("..")
                    && (path.equals("/app/manifest") || path.startsWith("/play/")) && f.isFile();
            File sig = new File(folder, "app/manifest.sig");
            if (served && path.equals("/app/manifest") && sig.isFile())
                x.getResponseHeaders().set("X-Manifest-Sig", Files.readString(sig.toPath()).trim());
            byte[] body = served ? Files.readAllBytes(f.toPath()) : new byte[0];
            x.sendResponseHeaders(served ? 200 : 404, served ? body.length : -1);
            try (OutputStream os = x.getResponseBody()) { os.write(body); }
        });
        s.start();
        return s;
    }
}
