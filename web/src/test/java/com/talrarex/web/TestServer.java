/*
 * Starts the web app from src/main/webapp in an embedded Jetty server on localhost, so tests can
 * send real HTTP requests to it. A second call to start returns at once, because the static server
 * is already set. get, post and soap build their URLs from the port that start records, so start
 * must run before any of them. browser gives a client with its own cookie store, so calls on one
 * client share a session, while soap uses a new client for each call. db gives SQL access to the
 * same data source for setting up or checking rows.
 */
package com.talrarex.web;

import com.valdador.pwfl.database.DataSourceFactory;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.jdbc.core.JdbcTemplate;

/** The web application as web.xml joins it, served once per test run on a free localhost port. */
public final class TestServer {

    /**
     * Null until start runs; once set, later calls to start do nothing.
     */
    private static Server server;
    private static int port;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Parent-first loading makes the web app use the classes on the test classpath, so the web
        // app and the test share the same classes.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        // Read only after server.start(), because the connector binds its port while the server
        // starts.
        port = connector.getLocalPort();
    }

    public static JdbcTemplate db() {
        return new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    /** A browser: keeps its session cookie between requests. */
    public static HttpClient browser() {
        // The CookieManager keeps the cookies the server sets, so later requests on this client
        // send the session cookie back.
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    public static HttpResponse<String> get(HttpClient browser, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        // Headers alternate name and value, for example "Accept", "text/html"; the builder call is
        // skipped when none are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> post(HttpClient browser, String path, Map<String, String> form) throws Exception {
        // Keys and values are joined without encoding, so they must already be form-encoded; {a=1,
        // b=2} becomes "a=1&b=2".
        String body = form.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded").header("Accept-Language", "pl")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** A SOAP call: the envelope posted as text/xml. */
    public static HttpResponse<String> soap(String path, String envelope) throws Exception {
        // A new client per call, so SOAP requests carry no session cookie; SOAPAction is sent as
        // an empty quoted string.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private TestServer() {
    }
}
