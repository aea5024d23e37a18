/* Stand-in for the workflow platform (see README): a small replacement of the NBP exchange-rate API
 * on localhost, for tests and tries (system parameter NbpApiUrl = getUrl()). It answers
 * GET /exchangerates/rates/{table}/{code}/{startDate}/{endDate} with the rates given to it in that
 * period, as NBP does ({"table","currency","code","rates":[{"no","effectiveDate","mid"}]}), and
 * 404 "Not Found" when it has none. */
package com.valdador.pwfl.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class NbpRatesServer implements AutoCloseable {

    /** table/code -> date -> mid */
    private final Map<String, TreeMap<LocalDate, Double>> rates = new LinkedHashMap<String, TreeMap<LocalDate, Double>>();
    private final HttpServer server;

    public NbpRatesServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/exchangerates/rates/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            String table = parts[3].toUpperCase();
            String code = parts[4].toUpperCase();
            TreeMap<LocalDate, Double> known = rates.get(table + "/" + code);
            Map<LocalDate, Double> found = known == null ? new TreeMap<LocalDate, Double>()
                    : known.subMap(LocalDate.parse(parts[5]), true, LocalDate.parse(parts[6]), true);
            byte[] body;
            if (found.isEmpty()) {
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                body = "404 NotFound - Not Found - Brak danych".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(404, body.length);
            } else {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for (Map.Entry<LocalDate, Double> rate : found.entrySet()) {
                    Map<String, Object> item = new LinkedHashMap<String, Object>();
                    item.put("no", rate.getKey().getDayOfYear() + "/" + table + "/NBP/" + rate.getKey().getYear());
                    item.put("effectiveDate", rate.getKey().toString());
                    item.put("mid", rate.getValue());
                    list.add(item);
                }
                Map<String, Object> reply = new LinkedHashMap<String, Object>();
                reply.put("table", table);
                reply.put("currency", code);
                reply.put("code", code);
                reply.put("rates", list);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                body = new ObjectMapper().writeValueAsBytes(reply);
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Publishes an average rate of the currency in table A or B on that day. */
    public NbpRatesServer rate(String table, String code, String date, double mid) {
        rates.computeIfAbsent(table + "/" + code, key -> new TreeMap<LocalDate, Double>()).put(LocalDate.parse(date), mid);
        return this;
    }

    /** The address to set as NbpApiUrl. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
