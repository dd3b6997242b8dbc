// Backend stand-in: the HTTP hosts the app names (stubs/hosts points them at 127.0.0.1), on port
// 80. A GET of http://<host>/<path> answers the file stubs/web/<host>/<path>, the path decoded
// (so config.example/app%2Fandroid%2FConfig.xml is stubs/web/config.example/app/android/Config.xml).
package com.renteria.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

class WebServer
{
    static final int PORT = 80;
    private static final Path ROOT = Paths.get("stubs/web").toAbsolutePath().normalize();

    static void start() throws Exception
    {
        HttpServer server = Backend.bind(() -> HttpServer.create(new InetSocketAddress(Backend.ADDRESS, PORT), 0));
        server.createContext("/", WebServer::serve);
        server.start();
    }

    private static void serve(HttpExchange exchange) throws IOException
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        Path file = ROOT.resolve(host + exchange.getRequestURI().getPath()).normalize();
        if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(ROOT) || !Files.isRegularFile(file))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(data);
        }
    }
}
