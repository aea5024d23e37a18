package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.CommentsTable;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetComments extends HttpServlet {
    public static Logger log = Logger.getLogger(GetComments.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * Initialization of the servlet. <br>
	 *
	 * @throws ServletException if an error occurs
	 */
	public void init() throws ServletException {
		super.init();
	}

	/**
	 * The doPost method of the servlet. <br>
	 *
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request the request send by the client to the server
	 * @param response the response send by the server to the client
	 * @throws ServletException if an error occurred
	 * @throws IOException if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            doGet(request, response);
        }

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            log.trace("***************GetComments( )***************");
            String activityId = req.getParameter("activityId");
            String processId = req.getParameter("processId");
            log.debug("processId: "+processId);
            log.debug("activityId: "+activityId);
            log.debug("Pobieram komentarze");
            List<CommentsTable> comments = SharkClientFunctions.getCommentsFromActivity(activityId, processId);
            log.debug("Liczba pobranych komentarzy: "+comments.size());
            Gson gson = new Gson();
            String msg = gson.toJson(comments);
            log.debug("wysya\u0142am odpowiedz: "+msg);
	resp.getWriter().print(msg);
	}
}
