/* Stand-in for the workflow platform (see README): a tab of a tab menu (key, label, link), in order. */
package com.talrarex.util;

import org.springframework.core.Ordered;

public class TabMenuData implements Ordered {

    private final String key;
    private final String label;
    private final String link;
    private final int order;

    public TabMenuData(String key, String label, String link, int order) {
        this.key = key;
        this.label = label;
        this.link = link;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public String getLink() {
        return link;
    }

    @Override
    public int getOrder() {
        return order;
    }
}
