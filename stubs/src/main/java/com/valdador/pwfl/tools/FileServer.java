/* Stand-in for the workflow platform (see README): a small HTTP server on localhost in place of outside
 * services for tries and tests: the NBP exchange-rate files (GET of a path gives the text stored for it:
 * dir.txt, dir<year>.txt, <table>.xml) and the MS Project SOAP service (a POST to /MSPService.svc answers
 * CreateProject with the request's XML, base64, as the project file). Its address goes to the settings
 * CurrencyExchangeRatesUrl and MSProjectServiceUrl. */
package com.valdador.pwfl.tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> files = new ConcurrentHashMap<String, String>();

    public FileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's address, ending with "/". */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Serves the text at the path (e.g. "dir.txt"). */
    public FileServer put(String path, String text) {
        files.put(path, text);
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("MSPService.svc")) {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Body><CreateProjectResponse xmlns=\"http://tempuri.org/\"><CreateProjectResult>"
                    + Base64.getEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8))
                    + "</CreateProjectResult></CreateProjectResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        } else if (files.containsKey(path)) {
            body = files.get(path).getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = new byte[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
