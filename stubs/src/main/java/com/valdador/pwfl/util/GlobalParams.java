/* Stand-in for the workflow platform (see README): application-wide values. */
package com.valdador.pwfl.util;

import javax.servlet.ServletContext;

public class GlobalParams {

    public static ServletContext getServletContext() {
        return com.talrarex.util.PlusWorkflow.getServletContext();
    }
}
