// Stand-in for the crossword archive server (www.opgavearkiv.example), a game's server that is not
// rebuilt here. It serves the files of one folder under /opgaver/<name>, with a Content-Length, and
// answers 404 for a name it does not have. The app reaches it unchanged through the JVM's
// http.proxyHost and http.proxyPort settings. Not part of the app's own classes.
//
// Start: java stubs/server/opgavearkiv/OpgaveArkivServer.java <folder> [port]
package opgavearkiv;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class OpgaveArkivServer {

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/opgaver/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/opgaver/".length());
            File file = new File(folder, name);
            if (name.isEmpty() || name.contains("/") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/opgaver/");
    }
}
