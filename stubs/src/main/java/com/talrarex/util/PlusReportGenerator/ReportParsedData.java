/* Stand-in for the workflow platform (see README): a report schema filled with data: its title and its lines. */
package com.talrarex.util.PlusReportGenerator;

import java.util.ArrayList;
import java.util.List;

public class ReportParsedData {

    private String title = "";
    private boolean horizontal;

    /** Whether the pages are laid horizontally (landscape). */
    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }
    private final List<String> lines = new ArrayList<String>();

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public List<String> getLines() {
        return lines;
    }
}
