/*
 * Declares a servlet contract that is also its own ServletConfig and Serializable, adding doGet
 * and doPost methods that declare no checked exceptions.
 */
package com.talrarex.api.util;

import java.io.Serializable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface PsHttpServlet extends Serializable, Servlet, ServletConfig
{

    public void doPost(HttpServletRequest request, HttpServletResponse response);

    public void doGet(HttpServletRequest request, HttpServletResponse response);

}
