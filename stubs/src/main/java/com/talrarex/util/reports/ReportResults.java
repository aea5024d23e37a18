/* Stand-in for the workflow platform (see README): one page of a report's rows and their total. */
package com.talrarex.util.reports;

import com.talrarex.util.ReportResult;

import java.util.ArrayList;

public class ReportResults {

    private final int records;
    private final ArrayList<ReportResult> result;

    public ReportResults(int records, ArrayList<ReportResult> result) {
        this.records = records;
        this.result = result;
    }

    public int records() {
        return records;
    }

    public ArrayList<ReportResult> result() {
        return result;
    }
}
