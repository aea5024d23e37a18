/* Stand-in for the AjaxTags 1.3 library (see README): its org.ajaxtags line is not on Maven Central.
 * Builds the AjaxTags XML reply: ajax-response/response/item with name and value. */
package org.ajaxtags.xml;

import java.util.ArrayList;
import java.util.List;

public class AjaxXmlBuilder {

    private final List<String[]> items = new ArrayList<String[]>();

    public AjaxXmlBuilder addItem(String name, String value) {
        items.add(new String[] {name, value});
        return this;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ajax-response><response>");
        for (String[] item : items) {
            xml.append("<item><name>").append(escape(item[0])).append("</name><value>").append(escape(item[1])).append("</value></item>");
        }
        return xml.append("</response></ajax-response>").toString();
    }
}
