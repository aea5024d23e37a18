/* Stand-in for the workflow platform (see README): the page properties of a request to a report's result
 * table (displaytag table "report": parameters d-<id>-p/-o/-s/-e; source parameter "source"). */
package com.talrarex.util.reports.util;

import com.talrarex.util.UsersManagement;

import javax.servlet.http.HttpServletRequest;

import org.displaytag.util.ParamEncoder;

public class _PageProperties implements PageProperties {

    private final HttpServletRequest request;
    private final int pageSize;
    private final ParamEncoder encoder = new ParamEncoder("report");

    public _PageProperties(HttpServletRequest request, String userName) {
        this.request = request;
        this.pageSize = UsersManagement.getUserDefinedPageSize(userName);
    }

    private String parameter(String name) {
        return request.getParameter(encoder.encodeParameterName(name));
    }

    @Override
    public String sourceType() {
        return request.getParameter("source");
    }

    @Override
    public String exportType() {
        return parameter("e");
    }

    @Override
    public int pageSize() {
        return pageSize;
    }

    @Override
    public int offset() {
        try {
            return Math.max(0, (Integer.parseInt(parameter("p")) - 1) * pageSize);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String addOrderType() {
        return parameter("o");
    }

    @Override
    public int addOrderColNr() {
        try {
            return Integer.parseInt(parameter("s"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
