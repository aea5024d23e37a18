/* Stand-in for the workflow platform (see README): reads a PDF report schema and fills it from data sources.
 * The schema: <title>...</title> holds the title; <section> ends a line; other tags
 * (<newDocumentSection>, <columnAmount>n</columnAmount>, ...) only lay the report out; {part;part...}
 * is a field whose parts are a label ("text^LABEL") or a value ("source.key", optionally "^DATE"
 * for its first ten characters) from the data source of that name. */
package com.talrarex.util.PlusReportGenerator;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportParser {

    private static final Pattern FIELD = Pattern.compile("\\{([^}]*)\\}");

    public ReportParsedData parsePdfSchema(Map<String, Map<String, Object>> dataSources, String schema) {
        ReportParsedData data = new ReportParsedData();
        Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(schema);
        if (title.find()) {
            data.setTitle(fill(title.group(1), dataSources).trim());
            schema = schema.substring(0, title.start()) + schema.substring(title.end());
        }
        schema = schema.replaceAll("<columnAmount>[^<]*</columnAmount>", "");
        for (String line : schema.split("<section>")) {
            String text = fill(line.replaceAll("<[^>]*>", ""), dataSources).trim();
            if (!text.isEmpty()) {
                data.getLines().add(text);
            }
        }
        return data;
    }

    private static String fill(String text, Map<String, Map<String, Object>> dataSources) {
        Matcher field = FIELD.matcher(text);
        StringBuffer filled = new StringBuffer();
        while (field.find()) {
            StringBuilder value = new StringBuilder();
            for (String part : field.group(1).split(";")) {
                String[] typed = part.split("\\^");
                if (typed.length > 1 && typed[1].equals("LABEL")) {
                    value.append(typed[0]);
                } else {
                    int dot = typed[0].indexOf('.');
                    Map<String, Object> source = dot < 0 ? null : dataSources.get(typed[0].substring(0, dot));
                    Object found = source == null ? null : source.get(typed[0].substring(dot + 1));
                    String shown = found == null ? "" : found.toString();
                    if (typed.length > 1 && typed[1].equals("DATE") && shown.length() > 10) {
                        shown = shown.substring(0, 10);
                    }
                    value.append(value.length() > 0 ? " " : "").append(shown);
                }
            }
            field.appendReplacement(filled, Matcher.quoteReplacement(value.toString()));
        }
        field.appendTail(filled);
        return filled.toString().replace("^LABEL", "");
    }
}
